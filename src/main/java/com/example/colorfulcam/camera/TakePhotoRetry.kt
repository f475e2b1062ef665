/*
 * Retries a photo capture after a short pause, handing every argument back to takePhotoAttempt
 * with one fewer try left.
 */
package com.example.colorfulcam.camera

import android.content.Context
import android.graphics.Bitmap

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

import com.example.colorfulcam.gl.FilterParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun takePhotoRetry(
    triesLeft: Int,
    imageCapture: MutableState<ImageCapture?>,
    context: Context,
    onFinished: () -> Unit,
    scope: CoroutineScope,
    params: FilterParams,
    onThumbReady: (Bitmap) -> Unit
) {
    delay(150)
    // Passing triesLeft - 1 means a call with 3 starts an attempt with 2.
    takePhotoAttempt(imageCapture, context, onFinished, scope, params, onThumbReady, triesLeft - 1)
}
