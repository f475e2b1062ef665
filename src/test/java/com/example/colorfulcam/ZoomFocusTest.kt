package com.example.colorfulcam

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Zoom, focus and exposure on the preview (jobs 7, 8). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class ZoomFocusTest {
    private val h = AppHarness()
    /**
     * A getter, so each read asks the provider afresh for the back camera's info.
     */
    private val camera get() = ProcessCameraProvider.getInstance(h.app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)

    @After
    fun tearDown() = h.finish()

    /**
     * Eleven steps, i = 0..10, with two pointers on y = 150 mirrored about x = 160 and the span
     * moved linearly. For 20 to 300, the pointers go from 150/170 out to 10/310.
     */
    private fun pinch(fromSpan: Float, toSpan: Float) {
        val steps = (0..10).map { i ->
            val half = (fromSpan + (toSpan - fromSpan) * i / 10) / 2
            listOf(160f - half to 150f, 160f + half to 150f)
        }
        h.touch(*steps.toTypedArray())
    }

    private fun tapChip(label: String) {
        // The chip is tapped at the centre of its bounds in root coordinates.
        val c = h.node(label).boundsInRoot.center
        h.touch(listOf(c.x to c.y))
    }

    @Test
    fun pinchAndChipZoomWithinTheCameraRange() {
        h.start().awaitPreview()
        // Two outward pinches, then a wait until the ratio reads 8, the back camera's top in this
        // setup.
        pinch(20f, 300f)
        pinch(20f, 300f)
        h.waitUntil("zoomed to the back camera's max") { camera.zoomState.value?.zoomRatio == 8f }
        h.node("8.0x")
        // At the top the chip starts again at the bottom of the range, then steps up.
        tapChip("8.0x")
        h.waitUntil("chip back to 1x") { camera.zoomState.value?.zoomRatio == 1f }
        tapChip("1.0x")
        h.waitUntil("chip to 2x") { camera.zoomState.value?.zoomRatio == 2f }
        pinch(300f, 20f)
        h.waitUntil("zoomed out to the min") { camera.zoomState.value?.zoomRatio == 1f }
    }

    @Test
    fun tapFocusesInsideThePreviewAndTheSliderSetsExposure() {
        h.start().awaitPreview()
        // Above the shown area (the letterbox bar) a tap does nothing.
        h.touch(listOf(160f to 5f))
        assertFalse("☀" in h.texts())

        // A tap inside the shown area brings up the exposure marker.
        h.touch(listOf(160f to 120f))
        h.node("☀")
        // The slider sits right of the marker: 60 px up is five steps brighter.
        h.touch(*(0..5).map { listOf(214f to 120f - it * 12f) }.toTypedArray())
        h.node("+5")
        h.waitUntil("focus triggered") { StandInCaptureSession.lastAfRegions != null }
        h.waitUntil("exposure set") { camera.exposureState.exposureCompensationIndex == 5 }
        assertEquals(5, camera.exposureState.exposureCompensationIndex)
    }
}
