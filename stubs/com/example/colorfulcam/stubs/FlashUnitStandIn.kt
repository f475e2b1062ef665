/*
 * Test stand-in for a BLE flash unit device under Robolectric; it plays the device side and is not
 * part of the app's code. It is built only on Robolectric's Bluetooth shadows, with no custom
 * shadow and no @Config. install() turns the default adapter on and places a device named
 * "FM-FLASH_01" at a fixed MAC in the LE scanner's results. A scan started after install reports
 * the device at once, from inside startScan. When the app calls connectGatt on that device, the
 * device shadow's connection interceptor sets up the GATT: service FFE0 with FFE2 (write) and FFE1
 * (notify, with CCCD 0x2902). It then puts a relay between the shadow and the app's callback and
 * reports STATE_CONNECTED. The relay posts every callback to the main looper, as a real stack
 * delivers them later, and drops callbacks once the app has closed the gatt. The write hooks run
 * at write time: they record each ASCII command and answer "FLASH SET b a m" with
 * "FLASH b a m\r\n" and "TORCH SET b" with "TORCH b\r\n" on FFE1. Answers go out only while the
 * app has notifications enabled through the CCCD. Tests idle the main looper to deliver callbacks.
 */
package com.example.colorfulcam.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

object FlashUnitStandIn {
    const val NAME = "FM-FLASH_01"
    const val ADDRESS = "00:11:22:33:44:55"
    val SERVICE_UUID: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
    val WRITE_UUID: UUID = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB")
    val NOTIFY_UUID: UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    private val _received = mutableListOf<String>()
    /** Every command the unit received on FFE2, in order, including FLASH ON. */
    val received: List<String> get() = synchronized(_received) { _received.toList() }

    // The unit's own current values, the ones it would show on its display.
    var flashBrightness = 80; private set
    var durationA = 5; private set
    var meterB = 3; private set
    var torchBrightness = 60; private set
    /** True once the app has written ENABLE_NOTIFICATION to FFE1's CCCD on the current link. */
    var subscribed = false; private set

    private var main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    /** Call after Robolectric has set up the application, and before the app scans. */
    fun install(context: Context) {
        reset()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // getRemoteDevice caches one instance per address, so the app's later call returns this one.
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { g -> onConnectGatt(g) }
        // A fixed timestamp keeps the ScanResult equal on repeated installs; the scanner's set dedups it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    }

    /** Forgets received commands and the link, and restores the unit's default values. */
    fun reset() {
        main.removeCallbacksAndMessages(null)
        main = Handler(Looper.getMainLooper())
        synchronized(_received) { _received.clear() }
        flashBrightness = 80; durationA = 5; meterB = 3; torchBrightness = 60
        subscribed = false; gatt = null; notifyChar = null
    }

    /**
     * The unit sends a line on FFE1 by itself, for example "TORCH 40\r\n" after the user changed it on
     * the unit. "FLASH b a [m]" and "TORCH b" lines also update the unit's own values. Returns false
     * when nothing was sent: no link, or notifications not enabled.
     */
    fun notifyLine(line: String): Boolean {
        adopt(line)
        val g = gatt ?: return false
        val c = notifyChar ?: return false
        if (!subscribed || shadowOf(g).isClosed) return false
        shadowOf(g).gattCallback.onCharacteristicChanged(g, c, line.toByteArray(Charsets.US_ASCII))
        return true
    }

    private fun onConnectGatt(g: BluetoothGatt) {
        val sg = shadowOf(g)
        val nc = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, PERMISSION_READ)
        nc.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, PERMISSION_READ or PERMISSION_WRITE))
        val svc = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(BluetoothGattCharacteristic(WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            PERMISSION_WRITE))
        svc.addCharacteristic(nc)
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(nc)
        sg.setGattCallback(Relay(sg.gattCallback))
        gatt = g; notifyChar = nc; subscribed = false
        g.connect() // The shadow marks the gatt connected and reports STATE_CONNECTED, which the relay posts.
    }

    private fun onCommand(cmd: String) {
        synchronized(_received) { _received += cmd }
        val p = cmd.trim().split(Regex("\\s+"))
        if (p.getOrNull(1) != "SET") return // Commands such as FLASH ON are only acknowledged.
        val n = p.drop(2).map { it.toIntOrNull() ?: return }
        when {
            p[0] == "FLASH" && n.size == 3 -> notifyLine("FLASH ${n[0]} ${n[1]} ${n[2]}\r\n")
            p[0] == "TORCH" && n.size == 1 -> notifyLine("TORCH ${n[0]}\r\n")
        }
    }

    private fun adopt(line: String) {
        val p = line.trim().split(Regex("\\s+"))
        val n = p.drop(1).map { it.toIntOrNull() ?: return }
        when {
            p[0] == "FLASH" && n.size in 2..3 -> { flashBrightness = n[0]; durationA = n[1]; n.getOrNull(2)?.let { meterB = it } }
            p[0] == "TORCH" && n.size == 1 -> torchBrightness = n[0]
        }
    }

    /** Sits between the gatt shadow and the app's callback. Only the callbacks the app uses are forwarded. */
    private class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private fun later(g: BluetoothGatt, r: () -> Unit) {
            main.post { if (!shadowOf(g).isClosed) r() }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            later(g) { app.onConnectionStateChange(g, status, newState) }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
            later(g) { app.onServicesDiscovered(g, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD_UUID && g == gatt) {
                subscribed = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            later(g) { app.onDescriptorWrite(g, d, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Read now: the next write replaces c.value. The ack is posted before any answer line.
            val cmd = String(c.value ?: ByteArray(0), Charsets.US_ASCII)
            later(g) { app.onCharacteristicWrite(g, c, status) }
            if (c.uuid == WRITE_UUID && g == gatt) onCommand(cmd)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            later(g) { app.onCharacteristicChanged(g, c, value) }
    }
}
