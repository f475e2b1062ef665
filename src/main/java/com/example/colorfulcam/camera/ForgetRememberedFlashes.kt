/*
 * Calls BleFlashManager.forgetAll when invoked, taking no arguments and holding no state.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.ble.BleFlashManager

internal object ForgetRememberedFlashes : Function0<Unit> {
    override fun invoke() { BleFlashManager.forgetAll() }
}
