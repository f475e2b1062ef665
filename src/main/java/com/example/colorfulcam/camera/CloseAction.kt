/*
 * Wraps the close callback as a zero-argument function object.
 */
package com.example.colorfulcam.camera

internal class CloseAction(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
