/*
 * Stops the video view held in shared state when the owning Compose effect is disposed.
 */
package com.example.colorfulcam.camera

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposeEffect(private val player: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing while no view is stored.
        player.value?.stopPlayback()
    }
}
