/*
 * Follows a single pointer from press to release. It calls onStart once, then onDragBy for each
 * vertical step, then onEnd once whether the pointer lifts or drops out of the events.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange

/**
 * Vertical drag: reports each vertical movement of the first pointer until it is lifted or gone.
 */
internal suspend fun AwaitPointerEventScope.evSliderDragGesture(
    onStart: () -> Unit,
    onDragBy: (dy: Float) -> Unit,
    onEnd: () -> Unit,
) {
    // Passing requireUnconsumed = false lets the drag start even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onStart()
    while (true) {
        val event = awaitPointerEvent()
        // If an event no longer carries this pointer's id, the loop stops and onEnd still runs.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.changedToUpIgnoreConsumed()) {
            change.consume()
            break
        }
        val dy = change.positionChange().y
        // Zero steps are skipped, so onDragBy never receives 0; for example, a move from y 120 to
        // y 112 reports -8.
        if (dy != 0f) {
            change.consume()
            onDragBy(dy)
        }
    }
    onEnd()
}
