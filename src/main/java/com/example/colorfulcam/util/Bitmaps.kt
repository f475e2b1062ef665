/*
 * Scales a bitmap down so that its longer side is at most maxSide, keeping its aspect ratio. A
 * bitmap that already fits is returned itself, not copied, so callers compare by identity before
 * recycling the source.
 */
package com.example.colorfulcam.util

import android.graphics.Bitmap

fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
    val longSide = maxOf(bitmap.width, bitmap.height)
    if (longSide <= maxSide) return bitmap
    val s = maxSide.toFloat() / longSide
    val w = (bitmap.width * s).toInt().coerceAtLeast(1)
    val h = (bitmap.height * s).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, w, h, true)
}
