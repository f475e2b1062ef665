/*
 * Robolectric tests that drive the camera screen through one AppHarness. Each test starts the app,
 * usually waits for the preview, and clicks controls by their visible label. It then checks the
 * result in the saved settings, the parameters the preview received, the camera that is open, the
 * live threads, or the permission request. tearDown finishes the harness after every test.
 */
package com.example.colorfulcam

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import com.example.colorfulcam.gl.FLASH_AUTO
import com.example.colorfulcam.gl.FLASH_ON
import com.example.colorfulcam.gl.LENS_FRONT
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start and the camera screen's own controls (jobs 1, 2, 5, 6). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class CameraScreenTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own harness.
     */
    private val h = AppHarness()

    @After
    fun tearDown() = h.finish()

    @Test
    fun filmChipIsSavedAndReachesThePreview() {
        h.start().awaitPreview()
        h.click("徕卡色")
        // The save is polled rather than read at once; only after it lands is the preview's copy
        // of the preset checked.
        h.waitUntil("preset saved") { h.saved().presetId == "leica" }
        assertEquals("leica", h.previewParams().presetId)
    }

    @Test
    fun flashButtonCyclesAutoOnOff() {
        h.start().awaitPreview()
        // The button's label names the current mode, so each click is made on the next label in
        // the cycle: auto, then on, then off, then auto again.
        h.click("闪光 自动")
        h.waitUntil("flash on saved") { h.saved().flashMode == FLASH_ON }
        h.click("闪光 开")
        h.click("闪光 关")
        // node confirms the label came back to auto before the saved mode is polled.
        h.node("闪光 自动")
        h.waitUntil("flash auto saved") { h.saved().flashMode == FLASH_AUTO }
    }

    @Test
    fun lensFlipBindsTheFrontCamera() {
        h.start().awaitPreview()
        h.click("翻转")
        h.waitUntil("front camera open") { h.cameraOpen(CameraSelector.DEFAULT_FRONT_CAMERA) }
        assertEquals(LENS_FRONT, h.saved().lensFacing)
    }

    @Test
    fun closingTheAppEndsThePreviewsGlThread() {
        // Threads are picked by the name "CameraGLThread"; the snapshot taken before start keeps
        // any left over from earlier tests in the same process out of the count.
        fun glThreads() = Thread.getAllStackTraces().keys.filter { it.name == "CameraGLThread" }.toSet()
        val earlier = glThreads()
        h.start().awaitPreview()
        val own = glThreads() - earlier
        h.finish()
        // Each thread gets up to 5 s to end after finish, since it may still be stopping when
        // finish returns.
        own.forEach { it.join(5000) }
        // Exactly one GL thread must have been started by this app instance.
        assertEquals(1, own.size)
        assertTrue(own.none { it.isAlive })
    }

    @Test
    fun refusedCameraPermissionShowsTheDeniedText() {
        // Only the microphone is granted, so the camera permission is missing: the rationale shows
        // and a request for CAMERA alone is made.
        h.start(Manifest.permission.RECORD_AUDIO)
        h.node(h.app.getString(R.string.permission_camera_rationale))
        val request = shadowOf(h.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The test hands the denied result back to the activity itself, then idles so the denied
        // text can appear.
        h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        h.idle()
        h.node(h.app.getString(R.string.permission_camera_denied))
    }
}
