/*
 * Wraps the scan-toggle callback as a zero-argument function object.
 */
package com.example.colorfulcam.camera

internal class ScanToggleAction(private val onScanToggle: () -> Unit) : () -> Unit {
    override fun invoke() {
        onScanToggle()
    }
}
