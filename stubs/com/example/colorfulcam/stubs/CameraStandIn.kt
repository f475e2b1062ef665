// A stand-in for the device's cameras under Robolectric (test support, not the app's code):
// it registers a back and a front camera with Robolectric's CameraManager shadow and, through the
// shadows listed in SHADOWS, answers capture requests the way a camera HAL would.
package com.example.colorfulcam.stubs

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.Key
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList

object CameraStandIn {
    /** Colour of every picture the cameras take (a solid-colour JPEG of the reader's size). */
    val JPEG_COLOR: Int = Color.rgb(255, 140, 0)

    /**
     * The shadows a test needs. An annotation cannot take this val, so write them out:
     * `@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class])`.
     */
    val SHADOWS: Array<Class<*>> = arrayOf(StandInCaptureSession::class.java, StandInSurfaceImage::class.java)

    // 320x240 too: CameraX caps Preview at the display size, and Robolectric's default display is 320x470 px.
    private val SIZES = listOf(Size(320, 240), Size(640, 480), Size(1280, 960), Size(1920, 1440), Size(1920, 1080), Size(1280, 720))
    private val HAL_FORMATS = intArrayOf(0x21 /* BLOB (JPEG) */, 0x22 /* PRIVATE */, 0x23 /* YUV_420_888 */)

    /**
     * Registers camera "0" (back, zoom 1..8, flash) and "1" (front, zoom 1..4, no flash), plus an AVC
     * and an AAC encoder for VideoCapture<Recorder>, which record through [MediaStandIn].
     */
    fun install(context: Context) {
        StandInCaptureSession.stopAll() // repeating requests left over from an earlier test
        StandInCaptureSession.lastAfRegions = null
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, 8f, flash = true))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, 4f, flash = false))
        encoder("c2.android.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
            intArrayOf(CodecCapabilities.COLOR_FormatSurface), CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4)
        encoder("c2.android.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
            null, CodecProfileLevel.AACObjectLC, 0)
        MediaStandIn.install()
    }

    private fun encoder(name: String, format: MediaFormat, colorFormats: IntArray?, profile: Int, level: Int) {
        val profileLevel = CodecProfileLevel().also { it.profile = profile; it.level = level }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
            .setColorFormats(colorFormats).setProfileLevels(arrayOf(profileLevel)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps).build())
    }

    private fun characteristics(facing: Int, orientation: Int, maxZoom: Float, flash: Boolean): CameraCharacteristics {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        fun <T> put(key: Key<T>, value: T) = shadowOf(cc).set(key, value)
        put(CameraCharacteristics.LENS_FACING, facing)
        put(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        put(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        put(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        put(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4032, 3024))
        put(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4032, 3024))
        put(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
        put(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, if (flash) intArrayOf(0, 1, 2, 3) else intArrayOf(0, 1)) // OFF, ON, AUTO_FLASH, ALWAYS_FLASH
        put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4)) // OFF, AUTO, CONT_VIDEO, CONT_PICTURE
        put(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(0, 1)) // OFF, AUTO
        for (key in listOf(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, CameraCharacteristics.CONTROL_MAX_REGIONS_AE,
            CameraCharacteristics.CONTROL_MAX_REGIONS_AWB)) put(key, 1)
        for (key in listOf(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE)) put(key, true)
        put(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        put(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        put(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        put(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, maxZoom))
        put(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom)
        put(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        put(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        put(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap())
        return cc
    }

    private fun streamMap(): StreamConfigurationMap {
        val configs = HAL_FORMATS.flatMap { f -> SIZES.map { StreamConfiguration(f, it.width, it.height, false) } }
        val minFrame = HAL_FORMATS.flatMap { f -> SIZES.map { StreamConfigurationDuration(f, it.width, it.height, 33_333_333L) } }
        val stall = SIZES.map { StreamConfigurationDuration(0x21, it.width, it.height, 100_000_000L) }
        return StreamConfigurationMap(configs.toTypedArray(), minFrame.toTypedArray(), stall.toTypedArray(), // hidden constructor
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, true)
    }
}
