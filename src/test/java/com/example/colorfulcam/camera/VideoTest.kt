package com.example.colorfulcam.camera

import android.Manifest
import android.media.MediaMetadataRetriever
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.colorfulcam.AppHarness
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.MediaStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Recording a video (job 10), through the video encoder and microphone stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class,
    MediaStandIn.Codec::class, MediaStandIn.Muxer::class, MediaStandIn.RecordingMonitor::class])
class VideoTest {
    private val h = AppHarness()
    private var recordedMs = 0L

    @After
    fun tearDown() = h.finish()

    /** Records until the elapsed time reads 00:02, stops, and returns the saved file. */
    private fun record(): File {
        val start = System.currentTimeMillis()
        h.click("录像")
        h.waitUntil("two seconds recorded") { "00:02" in h.texts() }
        h.click("停止")
        recordedMs = System.currentTimeMillis() - start
        h.waitUntil("video saved") { ShadowToast.getTextOfLatestToast() == "视频已保存到相册" }
        h.node("录像")
        return albumDir(h.app).listFiles()!!.single()
    }

    private fun hasAudio(video: File) = MediaMetadataRetriever().run {
        setDataSource(video.absolutePath)
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO).also { release() }
    }

    @Test
    fun recordingGoesToTheAlbumWithItsThumbnailAndDuration() {
        h.start().awaitPreview()
        val video = record()
        assertTrue(video.name, video.name.matches(Regex("VID_.*\\.mp4")) && video.length() > 0)
        assertEquals("yes", hasAudio(video))
        h.waitUntil("thumbnail on the album button") { "相册" !in h.texts() }
        h.nodes().last { "相册" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        h.idle()
        h.node("相册（1）")
        // The video cell's duration: its samples span a little less than the time between the two presses.
        val duration = h.texts().single { it.matches(Regex("\\d\\d:\\d\\d")) }
        assertTrue(duration, duration.substringAfter(':').toLong() in recordedMs / 1000 - 1..recordedMs / 1000)
        h.click(duration)
        assertEquals(video.absolutePath, shadowOf(h.view<VideoView>()).videoPath)
    }

    @Test
    fun withoutTheMicrophonePermissionTheVideoIsRecordedSilent() {
        h.start(Manifest.permission.CAMERA).awaitPreview()
        val video = record()
        assertTrue(video.length() > 0)
        assertEquals(null, hasAudio(video))
    }

    @Test
    fun fullStorageEndsTheRecordingInFailureWithoutAStrayFile() {
        h.start().awaitPreview()
        ShadowStatFs.registerStats(albumDir(h.app), 100, 0, 0)
        h.click("录像")
        h.waitUntil("recording failed") { ShadowToast.getTextOfLatestToast() == "录像失败" }
        h.node("录像")
        assertEquals(emptyList<String>(), albumDir(h.app).list()!!.toList())
    }
}
