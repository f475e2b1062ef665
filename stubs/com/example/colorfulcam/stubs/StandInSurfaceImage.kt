// Part of the camera stand-in under Robolectric (test support, not the app's code): the image a
// stand-in camera delivers to an ImageReader, carrying a real JPEG.
package com.example.colorfulcam.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/**
 * An image from an ImageReader: its planes hold a real JPEG (a [CameraStandIn.JPEG_COLOR] bitmap of
 * the reader's size) whose EXIF Orientation is the posting request's JPEG_ORIENTATION, as a camera
 * writes it, and its timestamp is the SENSOR_TIMESTAMP of the capture result that posted it, so
 * CameraX can pair images with results.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class StandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    private val image: Image get() = ReflectionHelpers.getField(this, "surfaceImage")
    private val reader: ImageReader get() = ReflectionHelpers.getField(image, "this\$0")
    private var orientation = 0

    /** Called by ShadowImageReader when the image is acquired: use the posting frame's timestamp. */
    override fun setTimeStamp(timestamp: Long) {
        val posted = synchronized(timestamps) { timestamps[reader.surface]?.poll() }
        orientation = posted?.second ?: 0
        super.setTimeStamp(posted?.first ?: timestamp)
    }

    /** One plane holding the JPEG, whatever the reader's format (so YUV readers, e.g. ImageAnalysis, get no real YUV). */
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val bytes = jpeg(reader.width, reader.height, orientation)
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
    }

    companion object {
        private val timestamps = WeakHashMap<Surface, ArrayDeque<Pair<Long, Int>>>()
        private val jpegs = HashMap<Triple<Int, Int, Int>, ByteArray>()

        /** Posts one frame to [surface] if it is an ImageReader's surface (others, e.g. a preview, are ignored). */
        fun post(surface: Surface, timestamp: Long, orientation: Int) {
            if (surface.javaClass.name != "org.robolectric.shadows.ShadowImageReader\$FakeSurface") return
            synchronized(timestamps) { timestamps.getOrPut(surface) { ArrayDeque() }.add(timestamp to orientation) }
            surface.unlockCanvasAndPost(Canvas())
        }

        /** A [CameraStandIn.JPEG_COLOR] JPEG of this size whose EXIF Orientation says [degrees] (0, 90, 180 or 270). */
        fun jpeg(width: Int, height: Int, degrees: Int): ByteArray = synchronized(jpegs) {
            jpegs.getOrPut(Triple(width, height, degrees)) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(CameraStandIn.JPEG_COLOR)
                val file = File.createTempFile("stand-in", ".jpg")
                try {
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    ExifInterface(file).apply {
                        setAttribute(ExifInterface.TAG_ORIENTATION, EXIF_ORIENTATIONS.getValue(degrees).toString())
                        saveAttributes()
                    }
                    file.readBytes()
                } finally {
                    file.delete()
                }
            }
        }

        private val EXIF_ORIENTATIONS = mapOf(0 to ExifInterface.ORIENTATION_NORMAL, 90 to ExifInterface.ORIENTATION_ROTATE_90,
            180 to ExifInterface.ORIENTATION_ROTATE_180, 270 to ExifInterface.ORIENTATION_ROTATE_270)
    }
}
