/*
 * Hides the tune panel by writing false to the shared showTunePanel state. Repeated calls leave it
 * false.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.MutableState

internal class CloseTunePanel(
    private val showTunePanel: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { showTunePanel.value = false }
}
