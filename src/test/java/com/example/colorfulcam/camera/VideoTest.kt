package com.example.colorfulcam.camera

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.example.colorfulcam.AppHarness
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/**
 * Recording a video (job 10). Robolectric's MediaCodec can't take CameraX's persistent input surface
 * ("not a PersistentSurface"), so every recording ends in a Finalize error here; what runs is tested.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class VideoTest {
    private val h = AppHarness()

    @After
    fun tearDown() = h.finish()

    @Test
    fun recordButtonStartsARecordingThatFailsHereWithoutAStrayFile() {
        h.start().awaitPreview()
        h.click("录像")
        h.node("停止")
        h.node("00:00") // the elapsed time
        h.waitUntil("recording failed") { ShadowToast.getTextOfLatestToast() == "录像失败" }
        h.node("录像")
        assertFalse("00:00" in h.texts())
        assertEquals(emptyList<String>(), albumDir(h.app).list()!!.toList())
    }

    @Test
    fun aFinishedRecordingGivesTheThumbnailThroughVideoThumb() {
        val file = File(albumDir(h.app), "VID_1.mp4").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, 1_000_000L, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        val lastThumb = mutableStateOf<Bitmap?>(null)
        // As CameraScreen does when a recording is saved: loaded on IO, the state written on the main thread.
        val job = CoroutineScope(Dispatchers.IO).launch { cameraScreenStartRecordingLoad(file, lastThumb) }
        val end = System.currentTimeMillis() + 5_000
        while (!job.isCompleted && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(200 to 150, lastThumb.value!!.let { it.width to it.height }) // scaled to 200 on its long side
    }
}
