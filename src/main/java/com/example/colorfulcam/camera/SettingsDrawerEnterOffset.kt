/*
 * Where the settings drawer starts when it slides in: its own full width, so it comes in from the right.
 */
package com.example.colorfulcam.camera

internal object SettingsDrawerEnterOffset : Function1<Int, Int> {
    override fun invoke(fullWidth: Int): Int = fullWidth
}
