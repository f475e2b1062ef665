/*
 * Where the settings drawer ends when it slides out: its own full width, so it leaves to the right.
 */
package com.example.colorfulcam.camera

internal object SettingsDrawerExitOffset : Function1<Int, Int> {
    override fun invoke(fullWidth: Int): Int = fullWidth
}
