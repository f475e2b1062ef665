/*
 * Suspends the caller until the BLE flash acknowledges the on command.
 */
package com.example.colorfulcam.camera

import com.example.colorfulcam.ble.BleFlashManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun awaitFlashOnAck() {
    // Resuming only while the coroutine is still active skips calls that arrive after
    // cancellation, and without a timeout a missing acknowledgement waits until cancelled.
    suspendCancellableCoroutine<Unit> { cont ->
        // Resumes once the flash acknowledges the "on" command.
        BleFlashManager.sendFlashOn { if (cont.isActive) cont.resume(Unit) }
    }
}
