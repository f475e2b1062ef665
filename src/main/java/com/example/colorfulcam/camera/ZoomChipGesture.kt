/*
 * Turns one press on the zoom chip into either a tap or a stream of horizontal drags. Each
 * delegate is read from its State at call time, so the newest callback runs without restarting the
 * gesture.
 */
package com.example.colorfulcam.camera

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange

// A quick release counts as a tap; otherwise horizontal drags are reported until the pointer lifts.
internal suspend fun AwaitPointerEventScope.zoomChipGesture(
    onTap: State<() -> Unit>,
    onDragStart: State<() -> Unit>,
    onDragBy: State<(Float) -> Unit>,
    onDragEnd: State<() -> Unit>
) {
    // Requiring an unconsumed down and then consuming it keeps other detectors from handling the
    // same press.
    val down = awaitFirstDown(requireUnconsumed = true)
    down.consume()
    try {
        // This yields the up change only if the pointer lifts within 300 ms; otherwise it is null,
        // and the drag path starts.
        val early = withTimeoutOrNull(300) { earlyUp(down) }
        if (early != null) {
            onTap.value.invoke()
            return
        }
        onDragStart.value.invoke()
        while (true) {
            val e = awaitPointerEvent()
            val ch = e.changes.firstOrNull { it.id == down.id } ?: break
            if (ch.changedToUpIgnoreConsumed()) {
                ch.consume()
                break
            }
            // Only horizontal movement counts: a move from x=100 to x=112 sends 12 to
            // onDragBy.
            val dx = ch.positionChange().x
            if (dx != 0f) {
                ch.consume()
                onDragBy.value.invoke(dx)
            }
        }
    } finally {
        // This runs alike after a tap, after a finished drag, or on cancellation.
        onDragEnd.value.invoke()
    }
}
