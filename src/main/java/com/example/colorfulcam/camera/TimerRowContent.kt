/*
 * Offers a self-timer choice of off, 3 or 10 seconds, stored as the delay in seconds with 0
 * meaning off, passed to onUpdate in a params copy.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.Composable

import com.example.colorfulcam.gl.FilterParams

internal class TimerRowContent(
    private val params: FilterParams,
    private val onUpdate: (FilterParams) -> Unit,
) {
    @Composable
    fun invoke() {
        OptionRow(
            options = listOf(0 to "关", 3 to "3s", 10 to "10s"),
            current = params.timerSeconds,
            onSelect = { t -> onUpdate(params.copy(timerSeconds = t)) },
        )
    }
}
