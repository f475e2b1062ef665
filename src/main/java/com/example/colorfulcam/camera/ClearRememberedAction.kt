/*
 * Wraps the clear-remembered callback as a zero-argument function object.
 */
package com.example.colorfulcam.camera

internal class ClearRememberedAction(private val onClearRemembered: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClearRemembered()
    }
}
