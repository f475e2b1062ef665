/*
 * Does the same forwarding as the true-flag tap handler, but the final focusAt argument is false.
 * What that flag changes is decided inside focusAt. The focusLocked, evJob, evIndex, focusPoint
 * and focusTick states are shared with the screen, so any writes focusAt makes are seen there.
 */
package com.example.colorfulcam.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.colorfulcam.gl.GLCameraView
import kotlinx.coroutines.Job

internal class LongPressFocusLock(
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
        focusAt(cameraRef, glView, context, focusLocked, evJob, evIndex, focusPoint, focusTick, off.x, off.y, false)
    }
}
