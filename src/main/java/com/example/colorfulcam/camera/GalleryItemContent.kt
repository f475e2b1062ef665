/*
 * Shows one square gallery cell for a file. It builds a thumbnail, and for videos a duration, once
 * per path and caches them with remember, then draws the thumbnail cropped to fill the cell.
 * Videos also get a centred play badge and a duration label. A tap writes the file into the
 * caller-owned selected state, and a long press writes it into pendingDelete. Whoever observes
 * those states decides what preview or deletion follows.
 */
package com.example.colorfulcam.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.colorfulcam.util.VideoThumb
import com.example.colorfulcam.util.scaleDown

import java.io.File

/**
 * 相册网格中的单个媒体格子。
 *
 * 缩略图与时长在 remember 中按文件路径同步加载：
 * - 照片：BitmapFactory.decodeFile 后缩放到 300，解码失败为 null，此时不显示图片；
 * - 视频：VideoThumb.load 同时产出缩略图与时长。
 *
 * 点击选中预览，长按标记待删除。
 */
@Composable
fun LazyGridItemScope.GalleryItemContent(
    file: File,
    pendingDelete: MutableState<File?>,
    selected: MutableState<File?>
) {
    // 缩略图 + 时长同步加载
    val isVid = isVideo(file)
    // Keyed on the absolute path, so a different file recomputes while recomposing the same file
    // reuses the cached pair; isVid is not a key but derives from the same file.
    val (thumb, duration) = remember(file.absolutePath) {
        if (isVid) {
            // 300 is the same bound given to scaleDown below, so both media kinds get similarly
            // sized thumbnails.
            val info = VideoThumb.load(file, 300)
            info.thumb to info.durationMs
        } else {
            val raw = BitmapFactory.decodeFile(file.absolutePath)
            // scaleDown 可能返回原 bitmap，只有返回新图时才回收源图
            val scaled = raw?.let { src ->
                val out = scaleDown(src, 300)
                // Identity check rather than equals, because recycling src when it is the returned
                // object would leave a recycled bitmap to draw.
                if (out !== src) src.recycle()
                out
            }
            // Photos get 0L as duration, which is never shown because the duration label only
            // appears when isVid.
            scaled to 0L
        }
    }

    // aspectRatio 1f keeps every cell square at whatever width the grid gives it. Clipping before
    // background and click handling rounds both the dark fill and the touch feedback.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF222222))
            .combinedClickable(
                onClick = SelectFileAction(file, selected),
                onLongClick = DeleteRequest(file, pendingDelete)
            )
    ) {
        // When thumb is null, the cell shows just the dark fill, plus the badges for a video.
        if (thumb != null) {
            Image(
                bitmap = thumb.asImageBitmap(),
                contentDescription = if (isVid) "视频" else "照片",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        // Drawn after the image so the badges sit on top; the duration label pads once outside its
        // background for margin and once inside for spacing.
        if (isVid) {
            // 视频播放角标
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.50f))
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "播放视频",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
            // 右下角时长角标
            Text(
                text = VideoThumb.formatDuration(duration),
                fontSize = 10.sp,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            )
        }
    }
}
