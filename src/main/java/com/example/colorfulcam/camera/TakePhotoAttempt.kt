/*
 * The photo path after the shutter: capture with the bound ImageCapture, then, off the main
 * thread, the film filter (FRAGMENT_2D), the aspect-ratio crop, the mirror, the paper frame and the
 * date watermark; the result is saved into the app album and as a public copy in the system
 * gallery, and its thumbnail and a toast are handed back on the main thread. While no ImageCapture
 * is bound yet (the camera is being bound again) the attempt is retried through takePhotoRetry.
 */
package com.example.colorfulcam.camera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.colorfulcam.gl.FLASH_AUTO
import com.example.colorfulcam.gl.FLASH_ON
import com.example.colorfulcam.gl.FilterParams
import com.example.colorfulcam.gl.PhotoFilter
import com.example.colorfulcam.gl.ratioValue
import com.example.colorfulcam.util.scaleDown
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun takePhotoAttempt(
    imageCapture: MutableState<ImageCapture?>,
    context: Context,
    onFinished: () -> Unit,
    scope: CoroutineScope,
    params: FilterParams,
    onThumbReady: (Bitmap) -> Unit,
    triesLeft: Int,
) {
    val ic = imageCapture.value
    if (ic == null) {
        if (triesLeft > 0) {
            scope.launch { takePhotoRetry(triesLeft, imageCapture, context, onFinished, scope, params, onThumbReady) }
        } else {
            Toast.makeText(context, "相机未就绪，拍照失败", Toast.LENGTH_SHORT).show()
            onImageSavedFinish(onFinished)
        }
        return
    }
    ic.flashMode = when (params.flashMode) {
        FLASH_AUTO -> ImageCapture.FLASH_MODE_AUTO
        FLASH_ON -> ImageCapture.FLASH_MODE_ON
        else -> ImageCapture.FLASH_MODE_OFF
    }
    ic.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            scope.launch {
                val saved = withContext(Dispatchers.Default) {
                    val photo = image.use { uprightBitmap(it) }
                    savePhoto(context, developPhoto(photo, params))
                }
                showSaveResult(onThumbReady, saved.second, context, saved.first)
                onImageSavedFinish(onFinished)
            }
        }

        override fun onError(exception: ImageCaptureException) {
            Log.e("TakePhoto", "capture failed", exception)
            Toast.makeText(context, "拍照失败", Toast.LENGTH_SHORT).show()
            onImageSavedFinish(onFinished)
        }
    })
}

/** 把相机帧转成竖直方向的 Bitmap。 */
private fun uprightBitmap(image: ImageProxy): Bitmap {
    val raw = image.toBitmap()
    val degrees = image.imageInfo.rotationDegrees
    if (degrees == 0) return raw
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
}

/** 滤镜 → 画幅裁切 → 镜像 → 相纸边框 → 日期水印。 */
internal fun developPhoto(photo: Bitmap, params: FilterParams): Bitmap {
    var out = PhotoFilter.apply(photo, params)
    val crop = ratioCrop(out.width, out.height, ratioValue(params.aspectRatio))
    val matrix = Matrix().apply { if (params.mirror) preScale(-1f, 1f) }
    out = Bitmap.createBitmap(out, crop.left, crop.top, crop.width(), crop.height(), matrix, false)
    if (params.frame) out = addPaperFrame(out)
    if (params.watermark) drawDateWatermark(out, params.frame)
    return out
}

/**
 * 在 w×h 的图中取居中、宽高比为 [ratio]（宽/高）的最大区域；ratio ≤ 0 表示不裁切。
 * 例如 3000×4000 取 1:1 得 (0, 500, 3000, 3500)。
 */
internal fun ratioCrop(w: Int, h: Int, ratio: Float): Rect {
    if (ratio <= 0f) return Rect(0, 0, w, h)
    return if (w.toFloat() / h > ratio) {
        val cw = (h * ratio).toInt().coerceIn(1, w)
        Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h)
    } else {
        val ch = (w / ratio).toInt().coerceIn(1, h)
        Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch)
    }
}

/** 相纸边框：左、上、右各为宽度的 5%，底边为 18%（拍立得式）。 */
internal fun addPaperFrame(photo: Bitmap): Bitmap {
    val side = (photo.width * 0.05f).toInt()
    val bottom = (photo.width * 0.18f).toInt()
    val framed = Bitmap.createBitmap(photo.width + side * 2, photo.height + side + bottom, Bitmap.Config.ARGB_8888)
    Canvas(framed).apply {
        drawColor(Color.rgb(0xF7, 0xF4, 0xEC))
        drawBitmap(photo, side.toFloat(), side.toFloat(), null)
    }
    return framed
}

/** 橙色日期水印，画在照片区域的右下角（有边框时避开底边）。 */
private fun drawDateWatermark(bitmap: Bitmap, framed: Boolean) {
    val photoWidth = if (framed) bitmap.width / 1.1f else bitmap.width.toFloat()
    val margin = if (framed) bitmap.width - photoWidth else 0f
    val bottomEdge = if (framed) bitmap.height - photoWidth * 0.18f else bitmap.height.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xFF, 0x8A, 0x3D)
        textSize = photoWidth * 0.045f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.RIGHT
    }
    val text = SimpleDateFormat("''yy MM dd", Locale.US).format(Date())
    Canvas(bitmap).drawText(text, bitmap.width - margin / 2 - photoWidth * 0.04f, bottomEdge - photoWidth * 0.04f, paint)
}

/** 存入 App 相册并在系统相册留一份公共副本；返回 (是否成功, 缩略图)。 */
private fun savePhoto(context: Context, photo: Bitmap): Pair<Boolean, Bitmap> {
    val file = newAlbumFile(context, "IMG_", "jpg")
    val ok = file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    if (ok) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ColorfulCam")
        }
        val resolver = context.contentResolver
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            rememberPublicCopy(context, file, uri)
        }
    }
    return ok to scaleDown(photo, 300)
}
