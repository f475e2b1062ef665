/*
 * Binds one FlashDevice to the toggle callback, so a zero-argument call toggles that device.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.ble.FlashDevice

internal class ToggleDeviceAction(
    private val onToggleDevice: (FlashDevice) -> Unit,
    private val fd: FlashDevice,
) : () -> Unit {
    override fun invoke() {
        onToggleDevice(fd)
    }
}
