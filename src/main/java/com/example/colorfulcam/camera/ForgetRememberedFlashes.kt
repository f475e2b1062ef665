/*
 * Calls BleFlashManager.forgetAll when invoked, taking no arguments and holding no state.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.ble.BleFlashManager

internal object `CameraScreenKt$CameraScreen$13$12$4` : Function0<Unit> {
    override fun invoke() { BleFlashManager.forgetAll() }
}
