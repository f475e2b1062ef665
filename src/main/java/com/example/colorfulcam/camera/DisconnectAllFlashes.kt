/*
 * Disconnects every flash device through BleFlashManager, with no arguments and no captured state.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.ble.BleFlashManager

internal object DisconnectAllFlashes : Function0<Unit> {
    override fun invoke() { BleFlashManager.disconnectAll() }
}
