/*
 * Toggles the connection to one flash device. A device already in the connected list is
 * disconnected, and any other is connected using the given context.
 */
package com.example.colorfulcam.camera

import android.content.Context
import androidx.compose.runtime.State
import com.example.colorfulcam.ble.BleFlashManager
import com.example.colorfulcam.ble.FlashDevice

internal class ToggleFlashConnection(
    private val context        : Context,
    private val flashConnected : State<List<FlashDevice>>,
) : Function1<FlashDevice, Unit> {
    override fun invoke(fd: FlashDevice) {
        // Devices match by address rather than identity, so a different FlashDevice object with
        // the same address counts as connected. An empty list always leads to connect.
        val isConnected = flashConnected.value.any { it.address == fd.address }
        if (isConnected) BleFlashManager.disconnect(fd)
        else             BleFlashManager.connect(context, fd)
    }
}
