/*
 * Reports a delete attempt. On success it reloads the gallery list, closes the preview and says
 * whether the public copy also went. On failure it only shows a retry toast and leaves state
 * unchanged.
 */
package com.example.colorfulcam.camera

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun showDeleteResult(
    result: DeleteResult,
    context: Context,
    files: MutableState<List<File>>,
    selected: MutableState<File?>
) {
    if (result.removed) {
        files.value = loadGalleryFiles(context)
        // 关掉预览
        selected.value = null
        val msg = if (result.publicCopyRemoved) {
            "已删除"
        } else {
            "已从 App 相册删除，系统相册副本请手动清理"
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "删除失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
