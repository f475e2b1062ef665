package com.example.colorfulcam

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import com.example.colorfulcam.ble.BleFlashManager
import com.example.colorfulcam.ble.FlashDevice
import com.example.colorfulcam.ble.FlashParams
import com.example.colorfulcam.ble.FlashState
import com.example.colorfulcam.stubs.FlashUnitStandIn
import com.example.colorfulcam.stubs.GpuStandIn
import com.example.colorfulcam.stubs.StandInCaptureSession
import com.example.colorfulcam.stubs.StandInSurfaceImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The BLE flash units in the settings drawer and their parameters (jobs 12, 13). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCaptureSession::class, StandInSurfaceImage::class, GpuStandIn.Egl::class, GpuStandIn.Gles::class, GpuStandIn.Utils::class])
class FlashUnitsTest {
    private val h = AppHarness()
    private val unit = FlashDevice(FlashUnitStandIn.ADDRESS, FlashUnitStandIn.NAME)
    /**
     * The drawer's exact note while one unit is remembered; checking that it is present or absent
     * tells whether the record was kept.
     */
    private val remembered = "已记住 1 台 · 下次启动自动连接"

    @After
    fun tearDown() = h.finish()

    private fun awaitReady() {
        h.waitUntil("unit ready") { BleFlashManager.connectedDevices.value == listOf(unit) && FlashUnitStandIn.subscribed }
        assertEquals(FlashState.Connected, BleFlashManager.state.value)
    }

    /** Opens the drawer, scans, and connects the listed unit. */
    private fun connectFromTheDrawer() {
        h.click("设置")
        h.click("扫描闪光灯")
        // The found list is asserted right after the click, with no wait.
        assertEquals(listOf(unit), BleFlashManager.foundDevices.value)
        h.node(FlashUnitStandIn.NAME)
        h.click("连接")
        awaitReady()
        h.node("已连接")
    }

    @Test
    fun connectedUnitIsRememberedReconnectsOnANewStartAndCanBeForgotten() {
        h.start().awaitPreview()
        connectFromTheDrawer()
        h.node(remembered)
        assertEquals(listOf(unit), BleFlashManager.rememberedDevices.value)
        // Finishing here and starting without clearing settings stands for a fresh launch that
        // only has the stored record to go on.
        h.finish()

        // A new process: the manager starts empty and finds the remembered unit by itself.
        h.start(clearSettings = false).awaitPreview()
        awaitReady()
        // After the automatic reconnect has succeeded, autoActive must be false again.
        assertFalse(BleFlashManager.autoActive.value)
        h.click("设置")
        h.node("已连接")
        // The label carries the connected count. Disconnecting empties the connected list and
        // hides the button. The remembered record stays until "清除记录" is clicked.
        h.click("断开全部 (1)")
        assertEquals(emptyList<FlashDevice>(), BleFlashManager.connectedDevices.value)
        assertEquals(FlashState.Disconnected, BleFlashManager.state.value)
        h.node("连接")
        assertTrue("断开全部 (1)" !in h.texts())
        h.node(remembered)
        h.click("清除记录")
        assertEquals(emptyList<FlashDevice>(), BleFlashManager.rememberedDevices.value)
        assertTrue(remembered !in h.texts())
        h.finish()

        // Forgotten: the next start looks for nothing.
        h.start(clearSettings = false).awaitPreview()
        // A full second gives any automatic search time to act; with the record cleared, nothing
        // may connect.
        h.idle(1000)
        assertEquals(emptyList<FlashDevice>(), BleFlashManager.connectedDevices.value)
        assertEquals(FlashState.Disconnected, BleFlashManager.state.value)
    }

    @Test
    fun aLostLinkClosesItsGattClientAndTheUnitConnectsAgain() {
        h.start().awaitPreview()
        connectFromTheDrawer()
        val device = h.app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(FlashUnitStandIn.ADDRESS)
        val lost = shadowOf(device).bluetoothGatts.single()
        // A link drop reported by the GATT callback must close that client and set the state to
        // Disconnected; a manual connect then has to reach ready again.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        h.idle()
        assertTrue(shadowOf(lost).isClosed)
        assertEquals(FlashState.Disconnected, BleFlashManager.state.value)
        h.click("连接")
        awaitReady()
    }

    @Test
    fun parameterChangesAreSentClampedAndTheUnitsLinesSyncBack() {
        h.start().awaitPreview()
        connectFromTheDrawer()
        // Worked numbers: brightness 250 goes out as 100, duration A 0 as 1, and torch 47 as 50.
        // Each FLASH SET line carries brightness, duration A and meter B together, so the second
        // line repeats the 100 from the first and the 3 for meter B. With 100 ms between slides,
        // three separate commands are expected.
        h.slide("闪光亮度", 250f)
        h.idle(100)
        h.slide("时长 A", 0f)
        h.idle(100)
        h.slide("手电亮度", 47f)
        h.waitUntil("commands written") { FlashUnitStandIn.received.size == 3 }
        assertEquals(listOf("FLASH SET 100 5 3", "FLASH SET 100 1 3", "TORCH SET 50"), FlashUnitStandIn.received)
        // The status line names the last command sent and the number of units it reached.
        h.node("已下发：TORCH SET 50（1 台）")
        assertEquals(FlashParams(100, 1, 3, 50), BleFlashManager.params.value)

        // Changed on the unit itself: its notify lines come back, out-of-range values clamped.
        assertTrue(FlashUnitStandIn.notifyLine("FLASH 40 12 2\r\n"))
        h.idle()
        assertEquals(FlashParams(40, 10, 2, 50), BleFlashManager.params.value)
        h.node("已同步设备参数：FLASH 40 10 2")
        h.node("闪光亮度  40")
        h.node("时长 A  10")
        h.node("测光 B  2")
        assertTrue(FlashUnitStandIn.notifyLine("TORCH 30\r\n"))
        h.idle()
        h.node("已同步设备参数：TORCH 30")
        h.node("手电亮度  30")
        // Still three commands: applying a synced value sends nothing back to the unit.
        assertEquals(3, FlashUnitStandIn.received.size) // A synced value is not sent back.
    }

    @Test
    fun withNothingConnectedTheValueStaysOnThePhoneAndNothingIsSent() {
        h.start().awaitPreview()
        h.click("设置")
        // With nothing connected, a change is kept in params and stored, but nothing is written;
        // the restart below shows meter B reloaded as 5.
        h.node("未连接闪光灯，调整只保存在本机")
        h.slide("测光 B", 5f)
        h.node("未连接闪光灯，参数未下发")
        assertEquals(5, BleFlashManager.params.value.meterB)
        assertTrue(FlashUnitStandIn.received.isEmpty())
        h.finish()

        h.start(clearSettings = false).awaitPreview()
        h.click("设置")
        h.node("测光 B  5")
    }

    @Test
    fun scanAsksForTheBlePermissionsFirstAndStartsOnceGranted() {
        // The BLE permissions are withheld, so the first scan click only requests BLUETOOTH_SCAN
        // and BLUETOOTH_CONNECT and the state stays Disconnected.
        h.start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).awaitPreview()
        h.click("设置")
        h.click("扫描闪光灯")
        assertEquals(FlashState.Disconnected, BleFlashManager.state.value)
        val request = shadowOf(h.activity).lastRequestedPermission
        val ble = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(ble.toList(), request.requestedPermissions.toList())
        // The permissions are granted on the shadow app before the result is delivered, so any
        // check made after the result sees them as granted.
        shadowOf(h.app).grantPermissions(*ble)
        h.activity.onRequestPermissionsResult(request.requestCode, ble, IntArray(ble.size) { PackageManager.PERMISSION_GRANTED })
        h.idle()
        // Once granted, the scan runs, finds the unit, and the button reads stop; stopping turns
        // it back into the scan button.
        assertEquals(FlashState.Scanning, BleFlashManager.state.value)
        assertEquals(listOf(unit), BleFlashManager.foundDevices.value)
        h.node("停止扫描")
        h.node(FlashUnitStandIn.NAME)
        h.click("停止扫描")
        h.node("扫描闪光灯")
    }
}
