/*
 * The app album on disk: photos (.jpg) and videos (.mp4) in the app's own Pictures folder, listed
 * newest first, and deleting a capture together with the public copy recorded for it when the
 * photo was saved.
 */
package com.example.colorfulcam.camera

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val PUBLIC_COPIES = "public_copies"

/** App 相册目录（应用专属外部存储，不可用时退回内部存储）。 */
internal fun albumDir(context: Context): File =
    File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, "album")
        .apply { mkdirs() }

/** 相册中一次新拍摄的文件，例如 IMG_20261217_010203_456.jpg。 */
internal fun newAlbumFile(context: Context, prefix: String, extension: String): File =
    File(albumDir(context), prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + "." + extension)

internal fun isVideo(file: File): Boolean = file.extension.equals("mp4", ignoreCase = true)

/** 相册中的照片与视频，最新的在前。 */
internal fun loadGalleryFiles(context: Context): List<File> =
    albumDir(context).listFiles { f -> f.isFile && (isVideo(f) || f.extension.equals("jpg", true)) }
        ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
        ?: emptyList()

/** 记下照片在系统相册中的公共副本，删除时据此一并删除。 */
internal fun rememberPublicCopy(context: Context, file: File, uri: Uri) {
    context.getSharedPreferences(PUBLIC_COPIES, Context.MODE_PRIVATE).edit()
        .putString(file.name, uri.toString()).apply()
}

/**
 * 删除相册文件及其公共副本。没有记录公共副本（如视频）时视为副本已不存在。
 */
internal fun deleteCapture(context: Context, file: File): DeleteResult {
    val removed = file.delete()
    if (!removed) return DeleteResult(removed = false, publicCopyRemoved = false)
    val prefs = context.getSharedPreferences(PUBLIC_COPIES, Context.MODE_PRIVATE)
    val uri = prefs.getString(file.name, null) ?: return DeleteResult(removed = true, publicCopyRemoved = true)
    val copyRemoved = context.contentResolver.delete(Uri.parse(uri), null, null) > 0
    if (copyRemoved) prefs.edit().remove(file.name).apply()
    return DeleteResult(removed = true, publicCopyRemoved = copyRemoved)
}
