package com.example.colorfulcam

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.colorfulcam.ble.BleFlashManager
import com.example.colorfulcam.ble.FlashDevice
import com.example.colorfulcam.camera.albumDir
import com.example.colorfulcam.camera.loadGalleryFiles
import com.example.colorfulcam.stubs.FlashUnitStandIn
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
import org.robolectric.shadows.ShadowToast

/** The shutter's photo path (job 9). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class PhotoTest {
    private val h = AppHarness()

    @After
    fun tearDown() = h.finish()

    @Test
    fun squareFramedPhotoGoesToTheAlbumAndAPublicCopy() {
        h.start().awaitPreview()
        h.click("设置")
        h.click("1:1")
        h.toggle("相纸边框")
        h.toggle("日期水印")
        h.click("2秒")
        h.click("关闭")
        h.waitUntil("settings saved") { h.saved().let { it.frame && it.watermark && it.timerSeconds == 2 } }
        h.click("拍照")
        h.node("2") // the self-timer counts down first
        h.waitUntil("photo saved") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }

        val photo = loadGalleryFiles(h.app).single()
        val bmp = BitmapFactory.decodeFile(photo.absolutePath)
        // A square photo: the frame adds 5% of its side left, right and on top, 18% below.
        val side = (1..bmp.width).first { it + 2 * (it * 0.05f).toInt() == bmp.width }
        val border = (side * 0.05f).toInt()
        assertEquals(side + border + (side * 0.18f).toInt(), bmp.height)

        val copy = h.app.getSharedPreferences("public_copies", Context.MODE_PRIVATE).getString(photo.name, null)
        val bytes = h.app.contentResolver.openInputStream(Uri.parse(copy!!))!!.use { it.readBytes() }
        assertEquals(photo.length(), bytes.size.toLong())
        assertTrue(h.texts().none { it == "相册" }) // the thumbnail took the album button's place
    }

    @Test
    fun resolutionTierBindsTheCameraAgainAtItsSize() {
        h.start().awaitPreview()
        h.click("设置")
        h.click("高清")
        h.click("关闭")
        // The first press may come while the camera is still being bound again.
        for (attempt in 1..5) {
            h.click("拍照")
            h.waitUntil("shot done") { ShadowToast.getTextOfLatestToast() != null }
            if (ShadowToast.getTextOfLatestToast() == "已保存到相册") break
            ShadowToast.reset()
        }
        val bmp = BitmapFactory.decodeFile(loadGalleryFiles(h.app).single().absolutePath)
        // 960x720 asked: the camera's nearest smaller 4:3 size is 640x480 (the high tier gives 1280x960),
        // turned upright (FULL, back camera) by its EXIF orientation.
        assertEquals(480 to 640, bmp.width to bmp.height)
    }

    @Test
    fun connectedFlashFiresBeforeTheCapture() {
        h.start().awaitPreview()
        BleFlashManager.startScan(h.app)
        BleFlashManager.connect(h.app, FlashDevice(FlashUnitStandIn.ADDRESS, FlashUnitStandIn.NAME))
        h.waitUntil("flash unit ready") { BleFlashManager.isAnyConnected() }
        h.click("拍照")
        h.waitUntil("FLASH ON written") { "FLASH ON" in FlashUnitStandIn.received }
        assertTrue(albumDir(h.app).list().isNullOrEmpty())
        h.waitUntil("photo saved") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
    }

    @Test
    fun withoutABoundCameraTheRetriesEndInFailure() {
        h.start() // the preview never gets its surface, so nothing is bound
        h.click("拍照")
        h.waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "相机未就绪，拍照失败" }
        assertTrue(loadGalleryFiles(h.app).isEmpty())
    }
}
