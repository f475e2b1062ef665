/*
 * Forwards a tap position to focusAt, together with the camera, view, context and the shared
 * focus, exposure and marker states. The final argument is true here, which separates this handler
 * from its twin that passes false.
 */
package com.example.colorfulcam.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.colorfulcam.gl.GLCameraView
import kotlinx.coroutines.Job

internal class TapFocus(
    private val cameraRef: MutableState<Camera?>,
    private val glView: GLCameraView,
    private val context: Context,
    private val focusLocked: MutableState<Boolean>,
    private val evJob: MutableState<Job?>,
    private val evIndex: MutableState<Int>,
    private val focusPoint: MutableState<Offset?>,
    private val focusTick: MutableState<Int>,
) : Function1<Offset, Unit> {
    override fun invoke(off: Offset) {
        // The Offset is split into its x and y floats before the call, because focusAt takes them
        // as separate values.
        focusAt(cameraRef, glView, context, focusLocked, evJob, evIndex, focusPoint, focusTick, off.x, off.y, true)
    }
}
