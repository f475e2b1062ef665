package com.example.colorfulcam;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f060064;
        public static int owl_mascot = 0x7f060072;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b001c;

        public static int permission_camera_denied = 0x7f0b0067;

        public static int permission_camera_rationale = 0x7f0b0068;

        private string() {}
    }

    public static final class style {
        public static int Theme_ColorfulCam = 0x7f0c010c;

        private style() {}
    }
}
