/*
 * Info pairs the scaled frame with the duration read from the file's metadata. formatDuration
 * turns a millisecond count into a clock-style string for display.
 */
package com.example.colorfulcam.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * 视频缩略图。
 *
 * 用 [MediaMetadataRetriever] 从文件抽 1 秒处的帧 → 按比例缩放到不超过
 * maxSide 后返回。当场生成当场使用，不写任何缓存文件。
 *
 * 必须配对 release()（MediaMetadataRetriever 持有原生句柄）；本函数内部 try/finally
 * 处理，调用方无须关心。
 */
object VideoThumb {

    /** 缩略图（取帧失败时为 null）+ 总时长（毫秒）；读取出错时为 (null, 0)。 */
    data class Info(val thumb: Bitmap?, val durationMs: Long)

    fun load(file: File, maxSide: Int = 300): Info {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            val durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration entry becomes 0.
            val dur = durStr?.toLongOrNull() ?: 0L
            // 取 1 秒处最近的关键帧（CLOSEST_SYNC）；取不到时退回默认帧。
            val raw = mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime()
            val scaled = raw?.let { bmp ->
                val longSide = maxOf(bmp.width, bmp.height)
                // For example, a 1920x1080 frame with maxSide 300 gives s = 0.15625, which scales
                // it to 300x168.
                val s = maxSide.toFloat() / longSide
                if (s >= 1f) bmp    // 已经够小，不放大
                else {
                    // coerceAtLeast(1) stops a very thin frame from rounding to a zero dimension,
                    // which createScaledBitmap rejects.
                    val w = (bmp.width * s).toInt().coerceAtLeast(1)
                    val h = (bmp.height * s).toInt().coerceAtLeast(1)
                    // filter=true → 双线性过滤
                    Bitmap.createScaledBitmap(bmp, w, h, true).also {
                        // The source bitmap is recycled only when a new bitmap was created, so the
                        // bitmap that is returned is never recycled.
                        if (it !== bmp) bmp.recycle()
                    }
                }
            }
            Info(scaled, dur)
        } catch (_: Exception) {
            Info(null, 0L)
        } finally {
            // Errors from release are swallowed so the finally block cannot replace the returned
            // Info with an exception.
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    /**
     * For example, 3725000 ms gives 1:02:05 and 65000 ms gives 01:05. Negative input is clamped to
     * 00:00.
     */
    fun formatDuration(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec)
               else "%02d:%02d".format(m, sec)
    }
}
