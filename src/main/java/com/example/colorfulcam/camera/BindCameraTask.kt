/*
 * Gathers every value needed to bind the camera and, when run, passes them all to
 * bindCamera. This lets the work be queued anywhere a Runnable is accepted, with all
 * inputs fixed at construction.
 */
package com.example.colorfulcam.camera

import android.content.Context
import android.graphics.SurfaceTexture
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.example.colorfulcam.gl.GLCameraView
import com.google.common.util.concurrent.ListenableFuture

/**
 * The references are fixed at construction. The MutableState fields are shared objects, so any
 * writes bindCamera makes through them reach every other holder of those states.
 */
class BindCameraTask(
    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    val lensFacing: Int,
    val lifecycleOwner: LifecycleOwner,
    val cameraRef: MutableState<Camera?>,
    val minZoomRatio: MutableState<Float>,
    val maxZoomRatio: MutableState<Float>,
    val surfaceTexture: SurfaceTexture,
    val glView: GLCameraView,
    val context: Context,
    val width: Int,
    val height: Int,
    val imageCapture: MutableState<ImageCapture?>,
    val videoCapture: MutableState<VideoCapture<Recorder>?>,
) : Runnable {
    override fun run() {
        // lensFacing, width and height are all Int, so a misordered argument here would still
        // compile. The order must match bindCamera's parameter list exactly.
        bindCamera(
            cameraProviderFuture,
            lensFacing,
            lifecycleOwner,
            cameraRef,
            minZoomRatio,
            maxZoomRatio,
            surfaceTexture,
            glView,
            context,
            width,
            height,
            imageCapture,
            videoCapture,
        )
    }
}
