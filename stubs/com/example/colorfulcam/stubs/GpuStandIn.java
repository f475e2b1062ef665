/*
 * Stand-in for the GPU under Robolectric, where EGL14 and GLES20 are shadowed no-ops: EGL14's
 * "no display/context/surface" constants get real (handle 0) objects, as the native class init
 * would give them; a texture upload keeps the picture, and reading pixels back returns that
 * picture unfiltered, bottom row first as GL does. Not the app's code.
 */
package com.example.colorfulcam.stubs;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class GpuStandIn {
    /** The shadows a test lists in {@code @Config(shadows = ...)}. */
    public static final Class<?>[] SHADOWS = {Egl.class, Gles.class, Utils.class};

    private static Bitmap uploaded;

    private GpuStandIn() {}

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static void __staticInitializer__() {
            ClassParameter<Long> none = ClassParameter.from(long.class, 0L);
            EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, none);
            EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, none);
            EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, none);
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            uploaded = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            Bitmap src = uploaded;
            if (src == null || !(pixels instanceof ByteBuffer)) return;
            ByteBuffer out = (ByteBuffer) pixels;
            for (int row = 0; row < height; row++) {
                int srcRow = src.getHeight() - 1 - (y + row);
                for (int col = 0; col < width; col++) {
                    int argb = srcRow >= 0 && x + col < src.getWidth() ? src.getPixel(x + col, srcRow) : 0;
                    int at = (row * width + col) * 4;
                    out.put(at, (byte) (argb >> 16));
                    out.put(at + 1, (byte) (argb >> 8));
                    out.put(at + 2, (byte) argb);
                    out.put(at + 3, (byte) (argb >>> 24));
                }
            }
        }
    }
}
