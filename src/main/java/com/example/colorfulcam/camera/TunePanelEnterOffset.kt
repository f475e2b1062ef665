/*
 * Where the tune panel starts when it slides in: its own full height, so it rises from below.
 */
package com.example.colorfulcam.camera

internal object TunePanelEnterOffset : Function1<Int, Int> {
    override fun invoke(fullHeight: Int): Int = fullHeight
}
