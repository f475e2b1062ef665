/*
 * Test-side helper that brings the BleFlashManager singleton back to a fresh-process state. Robolectric
 * reuses one sandbox class loader for the tests of a run, so the object's static fields outlive each
 * test. They include the first test's Application and BluetoothAdapter, which Robolectric replaces
 * for every test. The helper uses reflection only and changes no app code. It removes the messages
 * pending on the object's own Handler and restores each MutableStateFlow to its declared start value.
 * It clears the queue, maps and sets. It sets the plain vars (appContext, bluetoothAdapter, scanner,
 * runnables, latch, draining, autoMode, autoRounds) to null, false or 0. Constants and the shared
 * scanCallback stay. Call it before BleFlashManager.init(app); init then loads the remembered
 * devices and params from the current application's SharedPreferences, as a real cold start does.
 */
package com.example.colorfulcam.ble

import android.os.Handler
import java.lang.reflect.Modifier
import kotlinx.coroutines.flow.MutableStateFlow

fun resetBleFlashManager() {
    for (f in BleFlashManager::class.java.declaredFields) {
        if (!Modifier.isStatic(f.modifiers) || f.name == "INSTANCE") continue
        f.isAccessible = true
        val v = f.get(null)
        @Suppress("UNCHECKED_CAST")
        when {
            v is Handler -> v.removeCallbacksAndMessages(null)
            v is MutableStateFlow<*> -> (v as MutableStateFlow<Any?>).value = when (v.value) {
                is List<*> -> emptyList<Any>()
                is Boolean -> false
                is FlashState -> FlashState.Disconnected
                is FlashParams -> FlashParams()
                else -> null // _lastParamResult
            }
            v is MutableCollection<*> -> v.clear()
            v is MutableMap<*, *> -> v.clear()
            Modifier.isFinal(f.modifiers) -> Unit // constants, UUIDs, tables, scanCallback
            f.type == java.lang.Boolean.TYPE -> f.setBoolean(null, false)
            f.type == Integer.TYPE -> f.setInt(null, 0)
            !f.type.isPrimitive -> f.set(null, null)
        }
    }
}
