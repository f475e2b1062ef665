/*
 * Robolectric tests for the tune panel and the capture settings drawer, driven through AppHarness.
 * A slider, toggle or chip change is followed in two places: the saved settings, which are polled
 * until they match, and the parameters the preview received. The second test finishes the app and
 * starts it again without clearing settings, to show that the ratio, frame and timer come back.
 */
package com.example.colorfulcam

import com.example.colorfulcam.gl.RATIO_1_1
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tune panel and the capture settings drawer (jobs 3, 4). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class TuneAndSettingsTest {
    private val h = AppHarness()

    @After
    fun tearDown() = h.finish()

    @Test
    fun tuneSlidersAndMirrorReachThePreviewAndAreSaved() {
        h.start().awaitPreview()
        h.click("调节")
        h.slide("亮度", 0.2f)
        h.slide("冷暖", -0.5f)
        h.toggle("镜像")
        // Saving happens after the clicks, so it is polled; the preview's parameters are checked
        // only once the save has landed.
        h.waitUntil("tune saved") { h.saved().let { it.brightness == 0.2f && it.temperature == -0.5f && it.mirror } }
        h.previewParams().let {
            assertEquals(0.2f, it.brightness)
            assertEquals(-0.5f, it.temperature)
            assertTrue(it.mirror)
        }
        h.click("完成")
        // The panel counts as closed once its "完成" button text is gone.
        h.waitUntil("panel closed") { "完成" !in h.texts() }
    }

    @Test
    fun ratioCropsThePreviewAndSettingsSurviveARestart() {
        h.start().awaitPreview()
        h.click("设置")
        // The display rect is taken before the ratio changes. The full preview is taller than
        // wide, and 1:1 later makes it square.
        val full = h.glView().displayRect!!
        h.click(RATIO_1_1)
        h.toggle("相纸边框")
        h.click("5秒")
        h.waitUntil("square preview") { h.glView().displayRect!!.let { it.width() == it.height() } }
        assertTrue(full.height() > full.width())
        h.click("关闭")
        h.waitUntil("settings saved") { h.saved().timerSeconds == 5 }
        h.finish()

        // A start that keeps the stored settings must bring back the ratio, the frame and the 5 s
        // timer.
        h.start(clearSettings = false).awaitPreview()
        h.waitUntil("settings loaded") { h.previewParams().aspectRatio == RATIO_1_1 }
        h.previewParams().let {
            assertTrue(it.frame)
            assertEquals(5, it.timerSeconds)
        }
    }
}
