/*
 * Makes a frame the shown thumbnail and keeps the previous thumbnail when the frame is null.
 */
package com.example.colorfulcam.camera

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal fun showRecordingThumb(frame: Bitmap?, lastThumb: MutableState<Bitmap?>) {
    if (frame != null) lastThumb.value = frame
}
