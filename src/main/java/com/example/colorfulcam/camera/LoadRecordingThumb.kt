/*
 * Loads a thumbnail from a saved recording and then publishes it to the Compose state on the main
 * thread.
 */
package com.example.colorfulcam.camera

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.colorfulcam.util.VideoThumb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRecordingThumb(saved: File, lastThumb: MutableState<Bitmap?>) {
    val frame = VideoThumb.load(saved, 200).thumb
    // The state is written on the main dispatcher, while the load above runs on whatever
    // dispatcher the caller uses.
    withContext(Dispatchers.Main) {
        showRecordingThumb(frame, lastThumb)
    }
}
