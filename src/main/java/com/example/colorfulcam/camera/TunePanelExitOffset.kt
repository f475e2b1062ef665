/*
 * Where the tune panel ends when it slides out: its own full height, so it leaves downwards.
 */
package com.example.colorfulcam.camera

internal object TunePanelExitOffset : Function1<Int, Int> {
    override fun invoke(fullHeight: Int): Int = fullHeight
}
