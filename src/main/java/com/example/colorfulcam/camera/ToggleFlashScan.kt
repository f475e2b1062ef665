/*
 * Handles a press on the flash control. While a scan is running or automatic flash is active, it
 * stops scanning through BleFlashManager. Otherwise it starts a connect request using the context
 * and the permission launcher.
 */
package com.example.colorfulcam.camera

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import com.example.colorfulcam.ble.BleFlashManager
import com.example.colorfulcam.ble.FlashState

internal class ToggleFlashScan(
    private val flashState           : State<FlashState>,
    private val flashAutoActive      : State<Boolean>,
    private val context              : Context,
    private val blePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function0<Unit> {
    override fun invoke() {
        // Either flag alone selects stopScan. Both states are read at press time, not when this
        // handler was built.
        if (flashState.value == FlashState.Scanning || flashAutoActive.value) {
            BleFlashManager.stopScan()
        } else {
            requestFlashConnect(context, blePermissionLauncher)
        }
    }
}
