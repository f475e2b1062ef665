/*
 * Hands over the saved photo's thumbnail, then shows a short toast whose text depends on ok.
 */
package com.example.colorfulcam.camera

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

internal fun showSaveResult(
    onThumbReady: (Bitmap) -> Unit,
    thumb: Bitmap,
    context: Context,
    ok: Boolean
) {
    // The thumbnail is delivered even when ok is false.
    onThumbReady(thumb)
    Toast.makeText(context, if (ok) "已保存到相册" else "保存失败",
        Toast.LENGTH_SHORT).show()
}
