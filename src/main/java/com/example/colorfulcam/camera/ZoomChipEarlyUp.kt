/*
 * Follows one pressed pointer through later pointer events, skipping moves, until it lifts.
 */
package com.example.colorfulcam.camera

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

/** 等待按下的同一指针抬起并消费它；该指针不再出现时返回 null。 */
internal suspend fun AwaitPointerEventScope.earlyUp(down: PointerInputChange): PointerInputChange? {
    while (true) {
        val event = awaitPointerEvent()
        // An event without this pointer's id ends the wait with null at once, even though no
        // release was seen.
        val c = event.changes.firstOrNull { it.id == down.id } ?: return null
        // The up is detected even if another handler already consumed it. Consuming it here marks
        // the release as handled for later handlers.
        if (c.changedToUpIgnoreConsumed()) {
            c.consume()
            return c
        }
    }
}
