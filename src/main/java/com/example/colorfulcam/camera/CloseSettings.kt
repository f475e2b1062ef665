/*
 * Closes settings by writing false to the shared showSettings state. Calling it again leaves the
 * state false.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.MutableState

internal class CloseSettings(
    private val showSettings: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { showSettings.value = false }
}
