/*
 * Robolectric tests of the album screen, driven through AppHarness. Each test writes a video and
 * two photos into the album directory, registers a MediaStore copy for one photo, starts the app
 * and taps "相册". The grid cells are found as the semantics nodes that offer a long press. The
 * files must exist before start, and tearDown finishes the harness so CameraX is shut down before
 * the next test.
 */
package com.example.colorfulcam

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.colorfulcam.camera.albumDir
import com.example.colorfulcam.camera.rememberPublicCopy
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The album: grid, video playback, delete (job 11). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class AlbumTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own harness.
     */
    private val h = AppHarness()
    private val dir = albumDir(h.app)
    private val video = File(dir, "VID_2.mp4")
    private val photo = File(dir, "IMG_1.jpg") // the one with a public copy
    private val older = File(dir, "IMG_0.jpg")
    private lateinit var copy: Uri

    @After
    fun tearDown() = h.finish()

    /** Puts a 65 s video and two photos (newest first: video, [photo], [older]) in the album and opens it. */
    private fun openAlbum() {
        // One 64×48 bitmap supplies both photos' JPEG content and the video's thumbnail frame.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        for (f in listOf(photo, older)) f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The video's bytes are not read for metadata. Its duration and frame come from the
        // metadata retriever shadow, registered by path.
        video.writeBytes(ByteArray(16))
        // 65000 ms is 1 min 5 s, which the grid shows as "01:05".
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, METADATA_KEY_DURATION, "65000")
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 1_000_000L, bitmap)
        // Modification times rise by 1000 ms in list order: older, then photo, then video. The
        // video is therefore newest and the grid's first cell.
        listOf(older, photo, video).forEachIndexed { i, f -> f.setLastModified(1_700_000_000_000L + i * 1000) }
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, photo.name) }
        copy = h.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // Links photo to the inserted uri, which is what makes its deletion also remove the public
        // copy.
        rememberPublicCopy(h.app, photo, copy)
        h.start()
        h.click("相册")
    }

    /** The grid's cells: the nodes offering a long press. */
    private fun cells(): List<SemanticsNode> = h.nodes().filter { it.config.getOrNull(SemanticsActions.OnLongClick) != null }

    private fun longPress(cell: SemanticsNode) {
        // Runs the long-press action directly, then idles the main looper so the confirm dialog is
        // composed.
        cell.config[SemanticsActions.OnLongClick].action!!.invoke()
        h.idle()
    }

    @Test
    fun twoPhotosAndAVideoShowThreeCellsWithTheDuration() {
        openAlbum()
        val shown = cells().map { c ->
            c.config[SemanticsProperties.ContentDescription].first() to c.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
        }
        // Newest first: only the video cell carries text, its duration, and both photo cells have
        // none.
        assertEquals(listOf("视频" to "01:05", "照片" to "", "照片" to ""), shown)
        // The title counts all three items.
        h.node("相册（3）")
    }

    @Test
    fun tappingTheVideoPlaysItAndLeavingStopsIt() {
        openAlbum()
        // Tapping the duration text opens that video cell.
        h.click("01:05")
        val player = shadowOf(h.view<VideoView>())
        assertEquals(video.absolutePath, player.videoPath)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        h.activity.onBackPressedDispatcher.onBackPressed()
        h.idle()
        assertEquals(ShadowVideoView.STOP, player.currentVideoState)
        assertEquals(3, cells().size)
    }

    @Test
    fun confirmedDeleteRemovesThePhotoAndItsPublicCopy() {
        openAlbum()
        // Index 1 is photo, the middle modification time, and the one with a public copy.
        longPress(cells()[1])
        h.node("确定删除这张照片？系统相册中的副本也会删除。")
        h.click("删除")
        // Polls for up to 10 s while background work and the main looper run, until the result
        // toast appears.
        h.waitUntil("delete toast") { ShadowToast.getTextOfLatestToast() == "已删除" }
        assertFalse(photo.exists())
        // Exactly one uri is deleted, the copy registered for photo.
        assertEquals(listOf(copy), shadowOf(h.app.contentResolver).deletedUris)
        assertEquals(2, cells().size)
    }

    @Test
    fun failedDeleteAsksToRetryAndKeepsTheCell() {
        openAlbum()
        // The file can't be deleted any more: a non-empty directory now has its name.
        photo.delete()
        // A directory holding a file now has the photo's name. File deletion fails on a non-empty
        // directory, which forces the error path.
        File(photo, "x").apply { parentFile!!.mkdirs() }.writeText("x")
        longPress(cells()[1])
        h.click("删除")
        h.waitUntil("retry toast") { ShadowToast.getTextOfLatestToast() == "删除失败，请重试" }
        assertTrue(photo.exists())
        // When the file cannot be deleted, the public copy stays too, and the grid keeps all three
        // cells.
        assertEquals(emptyList<Uri>(), shadowOf(h.app.contentResolver).deletedUris)
        assertEquals(3, cells().size)
    }
}
