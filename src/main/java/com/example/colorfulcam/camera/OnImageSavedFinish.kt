/*
 * Forwards the image-saved completion straight to onFinished and adds no work of its own.
 */
package com.example.colorfulcam.camera

internal fun onImageSavedFinish(onFinished: () -> Unit) {
    onFinished()
}
