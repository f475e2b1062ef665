/*
 * Wraps the disconnect-all callback as a zero-argument function object.
 */
package com.example.colorfulcam.camera

internal class DisconnectAllAction(private val onDisconnectAll: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDisconnectAll()
    }
}
