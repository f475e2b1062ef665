/*
 * Robolectric tests for video recording, with the encoder, muxer and recording monitor replaced by
 * MediaStandIn shadows. record clicks the record button, waits for the timer text, stops, and
 * returns the file that appeared in the album. Meanwhile it stores the wall time of each recording
 * in recordedMs, which the gallery test uses later to bound the durations shown. The files are
 * checked for audio with MediaMetadataRetriever.
 */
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
/**
 * Each test gets a new instance, so recordedMs starts empty in every test.
 */
class VideoTest {
    private val h = AppHarness()
    /**
     * Wall time from the record click to the stop click, one entry per record call, in order.
     */
    private val recordedMs = mutableListOf<Long>()

    @After
    fun tearDown() = h.finish()

    /** Records until the elapsed time reads 00:0[seconds], stops, and returns the newly saved file. */
    private fun record(seconds: Int = 2): File {
        // The album listing before recording; the new file is found as the one name not in it.
        val before = albumDir(h.app).list().orEmpty().toSet()
        // The toast count is taken first, so a "saved" toast left from an earlier recording is not
        // mistaken for this one.
        val toasts = ShadowToast.shownToastCount()
        val start = System.currentTimeMillis()
        h.click("录像")
        // The timer text is matched as "00:0" plus the digit, so only seconds from 0 to 9 work
        // here.
        h.waitUntil("$seconds seconds recorded") { "00:0$seconds" in h.texts() }
        h.click("停止")
        recordedMs += System.currentTimeMillis() - start
        h.waitUntil("video saved") { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "视频已保存到相册" }
        h.node("录像")
        return albumDir(h.app).listFiles()!!.single { it.name !in before }
    }

    /**
     * Returns the has-audio metadata value ("yes" is expected for a recording with sound, null for
     * a silent one) and releases the retriever after the read.
     */
    private fun hasAudio(video: File) = MediaMetadataRetriever().run {
        setDataSource(video.absolutePath)
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO).also { release() }
    }

    @Test
    fun recordingGoesToTheAlbumWithItsThumbnailAndDuration() {
        h.start().awaitPreview()
        val videos = listOf(record(), record(3))
        for (video in videos) {
            assertTrue(video.name, video.name.matches(Regex("VID_.*\\.mp4")) && video.length() > 0)
            assertEquals("yes", hasAudio(video))
        }
        h.waitUntil("thumbnail on the album button") { "相册" !in h.texts() }
        // The last node whose content description contains "相册" is the album button; its click
        // action is invoked directly rather than by a touch.
        h.nodes().last { "相册" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        h.idle()
        h.node("相册（2）")
        // Newest first; each cell's duration: its samples span a little less than the time between the two presses.
        val durations = h.texts().filter { it.matches(Regex("\\d\\d:\\d\\d")) }
        assertEquals(2, durations.size)
        // The gallery lists newest first, so the durations are paired with recordedMs reversed.
        // Only the seconds part is compared: for 2600 ms the shown value must be 1 or 2.
        durations.zip(recordedMs.reversed()).forEach { (duration, ms) ->
            assertTrue(duration, duration.substringAfter(':').toLong() in ms / 1000 - 1..ms / 1000)
        }
        // The first duration is the newest video, so it must open the last recorded file in the
        // VideoView.
        h.click(durations.first())
        assertEquals(videos.last().absolutePath, shadowOf(h.view<VideoView>()).videoPath)
    }

    @Test
    fun withoutTheMicrophonePermissionTheVideoIsRecordedSilent() {
        // Only the camera is granted, so the recording goes ahead without a microphone and the
        // file reports no audio.
        h.start(Manifest.permission.CAMERA).awaitPreview()
        val video = record()
        assertTrue(video.length() > 0)
        assertEquals(null, hasAudio(video))
    }

    @Test
    fun fullStorageEndsTheRecordingInFailureWithoutAStrayFile() {
        h.start().awaitPreview()
        // The album's file system is registered with zero free and zero available blocks. The
        // recording must then fail, put the button back, and leave the album empty.
        ShadowStatFs.registerStats(albumDir(h.app), 100, 0, 0)
        h.click("录像")
        h.waitUntil("recording failed") { ShadowToast.getTextOfLatestToast() == "录像失败" }
        h.node("录像")
        assertEquals(emptyList<String>(), albumDir(h.app).list()!!.toList())
    }
}
