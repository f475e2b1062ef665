/*
 * Builds a click handler that reads the callback from state at click time, so the newest callback
 * runs.
 */
package com.example.colorfulcam.camera

import androidx.compose.runtime.State
import com.example.colorfulcam.gl.Preset

internal fun filmChipSelect(onSelectState: State<(String) -> Unit>, preset: Preset): () -> Unit =
    {
        onSelectState.value(preset.id)
    }
