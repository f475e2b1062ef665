/*
 * The album over the camera screen: a grid of the album's photos and videos, newest first. A tap
 * previews a photo full size or plays a video, stopped when the preview closes; a long press asks
 * before deleting the capture and its public copy, then the grid reloads.
 */
package com.example.colorfulcam.camera

import android.graphics.BitmapFactory
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.colorfulcam.util.scaleDown
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun GalleryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf(loadGalleryFiles(context)) }
    val selected = remember { mutableStateOf<File?>(null) }
    val pendingDelete = remember { mutableStateOf<File?>(null) }
    BackHandler { if (selected.value != null) selected.value = null else onBack() }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = Color.White, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onBack).padding(4.dp))
            Text("相册（${files.value.size}）", color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp))
        }
        val list = files.value
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有照片或视频", color = Color.Gray, fontSize = 13.sp)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                items(
                    count = list.size,
                    key = ItemKeyAt({ AbsolutePathMapper(it as File) }, list),
                    span = ItemSpanAt(oneCell, list),
                    contentType = ItemContentTypeAt(NullContentType, list),
                ) { i -> GalleryItemContent(list[i], pendingDelete, selected) }
            }
        }
    }

    selected.value?.let { file -> MediaPreview(file, selected, pendingDelete) }

    pendingDelete.value?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除") },
            text = { Text(if (isVideo(file)) "确定删除这段视频？" else "确定删除这张照片？系统相册中的副本也会删除。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch {
                        val result = withContext(Dispatchers.IO) { deleteCapture(context, file) }
                        showDeleteResult(result, context, files, selected)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

private val oneCell: (LazyGridItemSpanScope, Any?) -> GridItemSpan = { _, _ -> GridItemSpan(1) }

/** 全屏预览：照片显示原图，视频用 VideoView 播放；点按关闭，离开时停止播放。 */
@Composable
private fun MediaPreview(file: File, selected: MutableState<File?>, pendingDelete: MutableState<File?>) {
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = { selected.value = null })) {
        if (isVideo(file)) {
            val player = remember { mutableStateOf<VideoView?>(null) }
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoPath(file.absolutePath)
                        start()
                        player.value = this
                    }
                },
                modifier = Modifier.fillMaxSize().padding(vertical = 48.dp),
            )
            DisposableEffect(file) { PlayerDisposeEffect(player) }
        } else {
            val bitmap = remember(file.absolutePath) {
                BitmapFactory.decodeFile(file.absolutePath)?.let { scaleDown(it, 2048) }
            }
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = file.name, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize())
            }
        }
        Row(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
            TextButton(onClick = DeleteRequest(file, pendingDelete)) { Text("删除", color = Color(0xFFFF6E6E)) }
        }
    }
}
