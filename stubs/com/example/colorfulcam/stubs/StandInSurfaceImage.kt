// Part of the camera stand-in under Robolectric (test support, not the app's code): the image a
// stand-in camera delivers to an ImageReader, carrying a real JPEG.
package com.example.colorfulcam.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/**
 * An image from an ImageReader: its planes hold a real JPEG (a [CameraStandIn.JPEG_COLOR] bitmap of
 * the reader's size) and its timestamp is the SENSOR_TIMESTAMP of the capture result that posted it,
 * so CameraX can pair images with results.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class StandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    private val image: Image get() = ReflectionHelpers.getField(this, "surfaceImage")
    private val reader: ImageReader get() = ReflectionHelpers.getField(image, "this\$0")

    /** Called by ShadowImageReader when the image is acquired: use the posting frame's timestamp. */
    override fun setTimeStamp(timestamp: Long) {
        val posted = synchronized(timestamps) { timestamps[reader.surface]?.poll() }
        super.setTimeStamp(posted ?: timestamp)
    }

    /** One plane holding the JPEG, whatever the reader's format (so YUV readers, e.g. ImageAnalysis, get no real YUV). */
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val bytes = jpeg(reader.width, reader.height)
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
    }

    companion object {
        private val timestamps = WeakHashMap<Surface, ArrayDeque<Long>>()
        private val jpegs = HashMap<Pair<Int, Int>, ByteArray>()

        /** Posts one frame to [surface] if it is an ImageReader's surface (others, e.g. a preview, are ignored). */
        fun post(surface: Surface, timestamp: Long) {
            if (surface.javaClass.name != "org.robolectric.shadows.ShadowImageReader\$FakeSurface") return
            synchronized(timestamps) { timestamps.getOrPut(surface) { ArrayDeque() }.add(timestamp) }
            surface.unlockCanvasAndPost(Canvas())
        }

        fun jpeg(width: Int, height: Int): ByteArray = synchronized(jpegs) {
            jpegs.getOrPut(width to height) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(CameraStandIn.JPEG_COLOR)
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            }
        }
    }
}
