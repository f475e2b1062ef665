/*
 * Manages Bluetooth LE flash units as a singleton. It scans for advertisers whose name starts with
 * NAME_PREFIX, opens one GATT connection per device, and broadcasts ASCII commands to every ready
 * device. A connection passes from connect through onConnectionStateChange and discoverServices to
 * onServicesDiscovered, which stores the write characteristic, subscribes to notify lines, and
 * marks the device ready and remembered. Remembered devices persist in SharedPreferences and are
 * reconnected by a bounded series of timed scan rounds driven on the main Handler. Commands go
 * through a serial queue drained every CMD_GAP_MS, and FLASH ON can wait for write
 * acknowledgements through a one-shot latch.
 */
package com.example.colorfulcam.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID

import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 蓝牙闪光灯连接管理器 (单例) —— 人工扫描连接 + 连接记忆 + 自动回连。
 *
 * 多设备: 同一时刻允许连接多台设备(各自持有独立 BluetoothGatt),[connectedDevices]
 * 列出全部已就绪设备;写命令一律广播到每台已就绪设备。
 *
 * 自动连接: [autoConnectIfRemembered] 可重复调用,每次调用都会把"已记住且当前未连接"的设备补连一轮。
 */
@SuppressLint("MissingPermission")
object BleFlashManager {

    // notify=FFE1(收)、write=FFE2(发)。
    private val SERVICE_UUID: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
    private val WRITE_UUID: UUID = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB") // 手机→闪光灯 (write)
    private val NOTIFY_UUID: UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB") // 闪光灯→手机 (notify)
    /**
     * Standard Client Characteristic Configuration descriptor; subscribeNotify writes
     * ENABLE_NOTIFY to it so the device starts sending FFE1 notifications.
     */
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    private val ENABLE_NOTIFY = byteArrayOf(0x01, 0x00)

    /**
     * One SharedPreferences file holds both the remembered-device set and the four parameter
     * values.
     */
    private const val PREFS = "ble_flash_prefs"
    /**
     * Stored as a string set of "address|name" entries, so order is lost and loadRemembered sorts
     * by name again.
     */
    private const val KEY_REMEMBERED = "remembered" // 历史连接过的设备
    // 参数持久化键
    private const val KEY_FLASH_BRIGHTNESS = "flash_brightness" // 闪光亮度 (10~100)
    private const val KEY_FLASH_DURATION_A = "flash_duration_a" // 时长 A (档位 1~10)
    private const val KEY_FLASH_METER_B = "flash_meter_b"       // 时长 B (档位 1~5)
    private const val KEY_TORCH_BRIGHTNESS = "torch_brightness"   // 手电亮度 (10~100)
    /**
     * Scan results whose advertised name lacks this prefix are ignored in both manual and
     * automatic scans.
     */
    private const val NAME_PREFIX = "FM-FLASH_"

    private const val TAG = "BleFlash"
    private const val SCAN_TIMEOUT_MS = 15_000L           // 人工扫描:展示周边全部
    private const val AUTO_SCAN_MS = 12_000L              // 自动回连:单轮扫描时长
    private const val AUTO_RETRY_MS = 2_000L              // 自动回连:两次扫描间隙
    /**
     * Worst case for one auto session: 4 scans of 12 s plus 3 gaps of 2 s, so 54 s before it gives
     * up.
     */
    private const val AUTO_MAX_ROUNDS = 4                 // 自动回连:最多扫描轮数

    // 闪光同步延时档位表:时长 A 档位(1~10)对应 ms,时长 B 档位(1~5)对应百分比,见 [flashSyncDelayMs]。
    private val DURATION_A_MS = intArrayOf(200, 320, 400, 600, 800, 1000, 1200, 1400, 1600, 1600)
    /**
     * Both tables are indexed by level minus one, so their sizes must match DURATION_A_MAX (10)
     * and METER_B_MAX (5).
     */
    private val METER_B_PERCENT = intArrayOf(20, 35, 50, 65, 80)

    // 命令写入:队列串行,每条间隔 CMD_GAP_MS,避免 BLE 背靠背写丢失
    private const val CMD_GAP_MS = 90L
    /** 参数值校验范围。 */
    const val BRIGHTNESS_MIN = 10
    /**
     * Public bounds, so UI controls can use the same ranges that loadParams, setFlashParams and
     * handleNotifyLine clamp to.
     */
    const val BRIGHTNESS_MAX = 100
    const val BRIGHTNESS_STEP = 10
    const val DURATION_A_MIN = 1
    const val DURATION_A_MAX = 10
    const val METER_B_MIN = 1
    const val METER_B_MAX = 5

    /**
     * Aggregate status recomputed by refreshState; beginScanRound and connect also set Scanning
     * and Connecting directly.
     */
    private val _state = MutableStateFlow<FlashState>(FlashState.Disconnected)
    val state: StateFlow<FlashState> = _state

    /**
     * Deduplicated by address and cleared only when a round starts with clearFound, so later
     * automatic rounds add to the list.
     */
    private val _found = MutableStateFlow<List<FlashDevice>>(emptyList())
    /** 扫描/自动回连发现的周边所有设备(人工界面展示)。 */
    val foundDevices: StateFlow<List<FlashDevice>> = _found

    // 多设备:同一时刻允许连接多台(各自独立 BluetoothGatt);_connected 列出全部已就绪设备。
    private val _connected = MutableStateFlow<List<FlashDevice>>(emptyList())
    /**
     * A device appears here only after onServicesDiscovered finds the write characteristic. It is
     * removed on disconnect or link loss.
     */
    val connectedDevices: StateFlow<List<FlashDevice>> = _connected

    /** 扫描是否正处于"自动回连"轮询中(false=空闲或人工扫描)。 */
    private val _autoActive = MutableStateFlow(false)
    /**
     * Changed together with autoMode wherever autoMode changes, so observers see the same flag.
     */
    val autoActive: StateFlow<Boolean> = _autoActive

    // 回连记忆:已连接过的设备
    private val _remembered = MutableStateFlow<List<FlashDevice>>(emptyList())
    /**
     * Loaded in init and rewritten by rememberDevice and forgetAll.
     */
    val rememberedDevices: StateFlow<List<FlashDevice>> = _remembered

    private val _params = MutableStateFlow(FlashParams())
    /**
     * Changed by the setters and by FLASH/TORCH notify lines, and saved with saveParams after
     * every change.
     */
    val params: StateFlow<FlashParams> = _params

    /** 参数下发/同步结果提示,UI 显示。 */
    private val _lastParamResult = MutableStateFlow<String?>(null)
    /**
     * User-facing result text for parameter commands; FLASH ON never writes here.
     */
    val lastParamResult: StateFlow<String?> = _lastParamResult

    /**
     * Pending command strings: FLASH ON goes to the head, other commands to the tail.
     */
    private val cmdQueue = ArrayDeque<String>()
    /**
     * True while a drainNext chain is scheduled, so enqueue does not start a second chain that
     * would write faster than CMD_GAP_MS.
     */
    private var draining = false

    // 发 FLASH ON 的"完成闩锁":等相关设备 characteristic 写完成回调(onCharacteristicWrite)
    // 后再回调 onDone。armed 前不接受 ack;超时/无设备接受写则直接完成。见 [sendFlashOn]。
    private class FlashLatch(val onDone: () -> Unit) {
        /**
         * Set by writeNow once the FLASH ON write has been issued; acks that arrive earlier are
         * ignored.
         */
        var armed = false
        /**
         * Makes completeLatch idempotent, so racing timeouts and acks run onDone once.
         */
        var done = false
        /**
         * Addresses whose write was accepted and whose onCharacteristicWrite is still awaited.
         */
        val pending = HashSet<String>()
    }
    /**
     * At most one latch is current; a new sendFlashOn with a callback completes the previous one
     * as superseded.
     */
    private var flashLatch: FlashLatch? = null
    private const val FLASH_ACK_TIMEOUT_MS = 800L      // 安全超时:有设备但 ack 丢失
    /**
     * The dispatch timeout starts in sendFlashOn and covers the queue delay before writeNow. The
     * ack timeout starts only when the latch is armed.
     */
    private const val FLASH_DISPATCH_TIMEOUT_MS = 900L // 下发兜底超时

    /**
     * enqueue and writeNow compare commands with this exact string to send FLASH ON results to the
     * latch instead of lastParamResult.
     */
    private const val FLASH_CMD = "FLASH ON" // 闪光触发命令,不更新参数下发提示

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending round-end callback so it can be removed; at most one is scheduled at a
     * time.
     */
    private var scanEndRunnable: Runnable? = null
    /**
     * Holds the pending next-round callback so stopScan, forgetAll and finishAuto can cancel it.
     */
    private var retryRunnable: Runnable? = null
    /**
     * Set once by init. While it is null, prefs() returns null, persistence is skipped, and scan
     * results trigger no auto connect.
     */
    private var appContext: Context? = null

    // 多连接:每台设备一个连接条目(独立 BluetoothGatt + FFE2 写特征)
    private data class DeviceConn(
        val device: FlashDevice,
        var gatt: BluetoothGatt? = null,
        var writeChar: BluetoothGattCharacteristic? = null,
        var connected: Boolean = false,
        // FFE1 notify 特征
        var notifyChar: BluetoothGattCharacteristic? = null,
        // CCCD 订阅写是异步的（setCharacteristicNotification 仅本地，需等 onDescriptorWrite）；
        // 置真期间 GATT 忙，drainNext 暂停，避免背靠背写撞 GATT_BUSY 导致命令丢失
        var cccdPending: Boolean = false,
        // notify 行缓冲(按 CRLF 拆行)
        var rxBuf: StringBuilder = StringBuilder()
    )
    /**
     * An entry exists from connect until disconnect, link loss or failed service discovery; its
     * connected flag marks the ready subset mirrored in _connected.
     */
    private val conns = mutableMapOf<String, DeviceConn>() // address → conn(已连 + 进行中)
    /**
     * Cleared when an auto or manual scan starts; an address is removed again when that device
     * becomes ready.
     */
    private val suppressed = HashSet<String>()              // 本会话不再自动回连的地址(人工断开)
    /**
     * Cleared at the start of each auto round, so a device whose attempt failed gets another try
     * in the next round.
     */
    private val autoAttempted = HashSet<String>()           // 本轮自动扫描已尝试回连的地址(防重复)

    /** 回连轮次(自动回连阶段计数,见 [AUTO_MAX_ROUNDS])。 */
    private var autoRounds = 0
    /** 当前是否处于"自动回连"轮询中。 */
    private var autoMode = false

    /**
     * Idempotent: only the first call has any effect. Remembered devices and parameters are loaded
     * after appContext is set, because prefs() reads it.
     */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        val bm = appContext!!.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Stays null when the service is unavailable; every scan and connect path then returns
        // early.
        bluetoothAdapter = bm?.adapter
        _remembered.value = loadRemembered()
        _params.value = loadParams()
        Log.d(TAG, "init, remembered=${_remembered.value.size}")
    }

    fun hasPermissions(context: Context): Boolean {
        // On API 31 and later the runtime scan and connect permissions are checked; older releases
        // check the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /** 至少一台设备已就绪(多选连接/命令广播用)。 */
    fun isAnyConnected(): Boolean = _connected.value.isNotEmpty()
    /** 已就绪设备数。 */
    fun connectedCount(): Int = _connected.value.size

    // ---------------- 回连记忆 ----------------

    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 持久化格式: address|name */
    private fun loadRemembered(): List<FlashDevice> {
        // Returns an empty list when init has not run.
        val set = prefs()?.getStringSet(KEY_REMEMBERED, emptySet()) ?: return emptyList()
        val out = mutableListOf<FlashDevice>()
        for (s in set) {
            val idx = s.indexOf('|')
            // An entry is kept only if '|' comes after at least one character, and the name is
            // everything after the first '|'. So "A|B|C" yields address A and name "B|C", while
            // "|B" or a string with no '|' is dropped.
            if (idx > 0) out += FlashDevice(s.substring(0, idx), s.substring(idx + 1))
        }
        return out.sortedBy { it.name }
    }

    private fun rememberDevice(device: FlashDevice) {
        // Replaces any entry with the same address, so a device seen under a new name updates in
        // place; the whole stored set is rewritten each time.
        val updated = (_remembered.value.filter { it.address != device.address } + device)
            .sortedBy { it.name }
        _remembered.value = updated
        prefs()?.edit()
            ?.putStringSet(KEY_REMEMBERED, updated.map { "${it.address}|${it.name}" }.toSet())
            ?.apply()
        Log.d(TAG, "remembered ${device.name} (${device.address}), total=${updated.size}")
    }

    // ---------------- 参数持久化 ----------------
    /** 读并校验参数档位：缺省给默认,越界钳制到合法范围。 */
    private fun loadParams(): FlashParams {
        // Without prefs, the FlashParams() defaults are used instead of readParam's defaults.
        val p = prefs() ?: return FlashParams()
        return FlashParams(
            flashBrightness = readParam(p, KEY_FLASH_BRIGHTNESS, 80, BRIGHTNESS_MIN, BRIGHTNESS_MAX),
            durationA = readParam(p, KEY_FLASH_DURATION_A, 5, DURATION_A_MIN, DURATION_A_MAX),
            meterB = readParam(p, KEY_FLASH_METER_B, 3, METER_B_MIN, METER_B_MAX),
            torchBrightness = readParam(p, KEY_TORCH_BRIGHTNESS, 60, BRIGHTNESS_MIN, BRIGHTNESS_MAX)
        )
    }
    private fun readParam(p: SharedPreferences, key: String, def: Int, lo: Int, hi: Int): Int {
        // Clamps stored values; for example, a stored brightness of 150 reads back as 100 and a
        // durationA of 0 as 1.
        return p.getInt(key, def).coerceIn(lo, hi)
    }
    private fun saveParams(p: FlashParams) {
        // Callers update _params before calling this, so in-memory state is already current while
        // apply() writes in the background.
        prefs()?.edit()
            ?.putInt(KEY_FLASH_BRIGHTNESS, p.flashBrightness)
            ?.putInt(KEY_FLASH_DURATION_A, p.durationA)
            ?.putInt(KEY_FLASH_METER_B, p.meterB)
            ?.putInt(KEY_TORCH_BRIGHTNESS, p.torchBrightness)
            ?.apply()
    }

    /** 清空回连记忆;自动回连进行中则一并终止。 */
    fun forgetAll() {
        // Connected devices stay connected; only the memory and any running auto session end.
        prefs()?.edit()?.remove(KEY_REMEMBERED)?.apply()
        _remembered.value = emptyList()
        if (autoMode) {
            autoMode = false
            _autoActive.value = false
            cancelScanEnd()
            cancelAutoRetry()
            stopScanInternal()
            // With autoMode now false, refreshState leaves Scanning for Connected, Connecting or
            // Disconnected.
            refreshState()
        }
        Log.d(TAG, "forgot all remembered devices")
    }

    /**
     * 自动回连:有记忆、有权限、蓝牙可用且还有"记住但未连上"的设备时才开始扫描轮询
     * (可重复调用,每次都会把"已记住且当前未连接"的设备补连一轮)。
     * [autoMode] 期间已处于轮询,跳过。
     */
    fun autoConnectIfRemembered(context: Context) {
        // Both flags are checked, although they are always set and cleared together.
        if (autoMode || _autoActive.value) return // 已在自动回连轮询中
        val rem = _remembered.value
        if (rem.isEmpty()) {
            Log.d(TAG, "auto connect skipped: no remembered device")
            return
        }
        if (!hasPermissions(context)) {
            Log.w(TAG, "auto connect skipped: no ble permission")
            return
        }
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "auto connect skipped: bluetooth off")
            return
        }
        // 无需自动回连：所有“记住”的设备都已连上（或被本会话抑制）→ 不扫描
        if (pendingRememberedCount() == 0) {
            Log.d(TAG, "auto connect skipped: all remembered devices already connected")
            return
        }
        Log.d(TAG, "auto connect start, remembered=${rem.size}")
        autoMode = true
        autoRounds = 0
        // A new session forgets manual disconnects from the previous one, so those devices become
        // targets again.
        suppressed.clear()
        autoAttempted.clear()
        _autoActive.value = true
        runAutoRound()
    }

    private fun runAutoRound() {
        // Guards against a round firing after auto mode has ended.
        if (!autoMode) return
        if (autoRounds >= AUTO_MAX_ROUNDS) {
            Log.d(TAG, "auto connect give up after $autoRounds rounds")
            finishAuto()
            return
        }
        // For example, the first call moves autoRounds from 0 to 1 and the fourth from 3 to 4; a
        // fifth call hits the limit and finishes.
        autoRounds++
        autoAttempted.clear()
        Log.d(TAG, "auto scan round $autoRounds/$AUTO_MAX_ROUNDS")
        // Only the first round clears the found list, so devices seen in earlier rounds stay
        // listed.
        beginScanRound(clearFound = autoRounds == 1)
        scheduleScanEnd(AUTO_SCAN_MS)
    }

    // ---------------- 扫描 ----------------

    private fun beginScanRound(clearFound: Boolean) {
        val s = bluetoothAdapter?.bluetoothLeScanner
        // When no scanner is available, such as with Bluetooth off, the auto session ends
        // immediately and the state is recomputed.
        if (s == null) {
            Log.w(TAG, "ble scanner unavailable")
            finishAuto()
            return
        }
        // Stops any previous scan first so the shared scanCallback is never registered twice.
        stopScanInternal()
        scanner = s
        if (clearFound) _found.value = emptyList()
        _state.value = FlashState.Scanning
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No filter is passed, so every advertiser reaches scanCallback and name filtering happens
        // there; low-latency mode speeds discovery within the short windows.
        s.startScan(null, settings, scanCallback)
    }

    private fun scheduleScanEnd(delayMs: Long) {
        // Cancels any earlier deadline so each scan has exactly one.
        cancelScanEnd()
        val r = Runnable { onScanRoundEnd() }
        scanEndRunnable = r
        mainHandler.postDelayed(r, delayMs)
    }

    private fun cancelScanEnd() {
        scanEndRunnable?.let { mainHandler.removeCallbacks(it) }
        scanEndRunnable = null
    }

    private fun scheduleAutoRetry() {
        cancelAutoRetry()
        val r = Runnable { runAutoRound() }
        retryRunnable = r
        mainHandler.postDelayed(r, AUTO_RETRY_MS)
    }

    private fun cancelAutoRetry() {
        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        retryRunnable = null
    }

    /** 自动回连 单轮扫描结束:还有未就绪的记忆设备且未到上限 → 隔一会重试,否则收尾。 */
    private fun onScanRoundEnd() {
        // Cleared first because this runnable is already running and must not be removed later.
        scanEndRunnable = null
        stopScanInternal()
        val pending = pendingRememberedCount()
        // For example, if one remembered device is still missing after round 2, round 3 starts 2 s
        // later; after round 4 the session finishes regardless.
        if (autoMode && pending > 0 && autoRounds < AUTO_MAX_ROUNDS) {
            Log.d(TAG, "auto connect: $pending remembered device(s) still pending, retrying")
            scheduleAutoRetry()
        } else {
            finishAuto()
        }
    }

    /**
     * The one place an auto session ends normally: flags, both timers and the scan are all reset,
     * then the state is recomputed.
     */
    private fun finishAuto() {
        autoMode = false
        _autoActive.value = false
        cancelScanEnd()
        cancelAutoRetry()
        stopScanInternal()
        refreshState()
        Log.d(TAG, "auto connect finished, connected=${_connected.value.size}")
    }

    private fun stopScanInternal() {
        // Exceptions from stopScan are ignored so the rest of teardown always runs.
        try { scanner?.stopScan(scanCallback) } catch (_: Exception) {}
        scanner = null
    }

    /** 人工扫描 — 展示周边全部已识别设备。 */
    fun startScan(context: Context) {
        // Ignored while a scan or connection is in progress, including an auto scan, whose state
        // is also Scanning.
        if (_state.value == FlashState.Scanning || _state.value == FlashState.Connecting) return
        if (!hasPermissions(context)) {
            Log.w(TAG, "no ble permission")
            return
        }
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "bt unavailable")
            return
        }
        // A manual scan takes over any auto session: flags and timers are reset so scan results no
        // longer trigger connects.
        autoMode = false
        _autoActive.value = false
        cancelScanEnd()
        cancelAutoRetry()
        suppressed.clear()
        autoAttempted.clear()
        beginScanRound(clearFound = true)
        scheduleScanEnd(SCAN_TIMEOUT_MS)
    }

    fun stopScan() {
        // 只终结扫描；已连接设备保持连接
        autoMode = false
        // refreshState then moves the state off Scanning to match the current connections.
        _autoActive.value = false
        cancelScanEnd()
        cancelAutoRetry()
        stopScanInternal()
        refreshState()
    }

    /** "记住且当前未连接"的设备数(不含本会话被抑制的,即自动回连剩余目标)。 */
    private fun pendingRememberedCount(): Int =
        _remembered.value.count { !suppressed.contains(it.address) && conns[it.address]?.connected != true }

    /**
     * A single shared instance, so stopScan can unregister the same object that startScan
     * registered.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Results with no readable name are dropped before the prefix check.
            val name = result?.device?.name ?: return
            if (!name.startsWith(NAME_PREFIX)) return
            val device = FlashDevice(result.device.address ?: return, name)
            // Keeps the first sighting; later results for the same address leave the list
            // unchanged.
            _found.update { if (it.any { d -> d.address == device.address }) it else it + device }
            // 自动回连模式:命中"记住但未连"的目标则立即连接
            if (autoMode && shouldAutoConnect(device.address)) {
                val ctx = appContext ?: return
                // Marked before connecting so repeated advertisements in the same round do not
                // call connect again.
                autoAttempted.add(device.address)
                Log.d(TAG, "auto connect -> ${device.name} (${device.address})")
                connect(ctx, device)
            }
        }
    }

    private fun shouldAutoConnect(addr: String): Boolean {
        if (!_remembered.value.any { it.address == addr }) return false
        if (suppressed.contains(addr) || autoAttempted.contains(addr)) return false
        val c = conns[addr]
        // True for a remembered address with no entry or an entry still connecting; connect then
        // refuses entries whose gatt is already open.
        return c?.connected != true
    }

    // ---------------- 连接 ----------------

    fun connect(context: Context, device: FlashDevice) {
        // 已就绪或连接中的设备不重复发起
        val existing = conns[device.address]
        if (existing?.connected == true) return
        // Catches attempts still in progress, which are in conns with a gatt but not yet
        // connected.
        if (conns[device.address]?.gatt != null) return
        val adapter = bluetoothAdapter ?: return
        val ble = adapter.getRemoteDevice(device.address) ?: return
        val conn = conns.getOrPut(device.address) { DeviceConn(device) }
        // Auto connects leave the Scanning state in place.
        if (!autoMode) _state.value = FlashState.Connecting
        // Direct connection (autoConnect false); each device gets its own callback bound to its
        // own conn entry. Its callbacks run on the main thread, like every other use of conns and
        // the flash latch, so an ack never arrives while writeNow is still arming the latch.
        conn.gatt = ble.connectGatt(
            appContext, false, gattCallback(conn),
            BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, mainHandler,
        )
    }

    /** 断开指定设备:本会话不再自动回连(记忆保留)。 */
    fun disconnect(device: FlashDevice) {
        // The device stays remembered but is skipped by auto reconnect until a new scan session
        // clears suppressed.
        suppressed.add(device.address)
        autoAttempted.remove(device.address)
        val conn = conns[device.address]
        if (conn != null) {
            // Cleanup happens here directly rather than waiting for the disconnect callback.
            conn.gatt?.disconnect()
            conn.gatt?.close()
            conn.gatt = null
            conn.writeChar = null
            conn.connected = false
        }
        conns.remove(device.address)
        _connected.update { list -> list.filter { it.address != device.address } }
        // 自动回连中若已无待连的记忆设备,立即收尾,无需等满本轮扫描。
        if (autoMode && pendingRememberedCount() == 0) {
            cancelScanEnd()
            onScanRoundEnd()
        } else {
            refreshState()
        }
    }

    /** 全部断开,并终止扫描/自动回连。 */
    fun disconnectAll() {
        // Every known address, including ones still connecting, is suppressed for this session.
        for (addr in conns.keys.toList()) suppressed.add(addr)
        for (conn in conns.values) {
            conn.gatt?.disconnect()
            conn.gatt?.close()
        }
        conns.clear()
        _connected.value = emptyList()
        autoMode = false
        _autoActive.value = false
        cancelScanEnd()
        cancelAutoRetry()
        stopScanInternal()
        refreshState()
    }

    /** 按当前已连列表与连接条目推 _state。 */
    private fun refreshState() {
        // Order matters: an auto scan keeps Scanning even with devices ready; otherwise any ready
        // device wins over attempts in progress. For example, one ready device plus one connecting
        // gives Connected.
        _state.value = if (autoMode && _state.value == FlashState.Scanning) {
            FlashState.Scanning
        } else if (_connected.value.isNotEmpty()) {
            FlashState.Connected
        } else if (conns.values.any { it.gatt != null && !it.connected }) {
            FlashState.Connecting
        } else {
            FlashState.Disconnected
        }
    }

    /**
     * Each callback object captures its conn, so events for one device never touch another
     * device's entry.
     */
    private fun gattCallback(conn: DeviceConn): BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "connected ${conn.device.name}")
                    // The device becomes ready only in onServicesDiscovered, after discovery
                    // completes.
                    g?.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "disconnected ${conn.device.name} status=$status")
                    // Handles both link loss and failed attempts. The GATT client is closed, the
                    // entry is dropped and the address leaves autoAttempted, so a later auto round
                    // can retry it.
                    g?.close()
                    conn.gatt = null
                    conn.writeChar = null
                    conn.connected = false
                    _connected.update { list -> list.filter { it.address != conn.device.address } }
                    conns.remove(conn.device.address)
                    autoAttempted.remove(conn.device.address)
                    refreshState()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
            // Readiness depends only on finding the write characteristic inside the FFE0 service.
            val svc = g?.getService(SERVICE_UUID)
            val c = svc?.getCharacteristic(WRITE_UUID)
            if (c != null) {
                conn.writeChar = c
                conn.gatt = g
                // 订阅 FFE1 notify
                subscribeNotify(g!!, svc!!, conn)
                conn.connected = true
                _connected.update { list ->
                    if (list.any { it.address == conn.device.address }) list else list + conn.device
                }
                // Only devices that reach this point are remembered, so a device without the write
                // characteristic is never stored.
                rememberDevice(conn.device)
                suppressed.remove(conn.device.address)
                Log.d(TAG, "FFE2 ready ${conn.device.name}")
                refreshState()
                // 自动回连:记忆设备已全部连上 → 提前收尾
                if (autoMode && pendingRememberedCount() == 0) {
                    Log.d(TAG, "auto connect: all remembered devices connected, stop scanning")
                    cancelScanEnd()
                    onScanRoundEnd()
                }
            } else {
                Log.w(TAG, "FFE2 not found ${conn.device.name}")
                // Without the write characteristic the device is unusable and dropped. It is not
                // suppressed, so a later auto round may try it again.
                g?.disconnect()
                g?.close()
                conn.gatt = null
                conns.remove(conn.device.address)
                autoAttempted.remove(conn.device.address)
                refreshState()
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.d(TAG, "onCharacteristicWrite ${conn.device.name} status=$status")
            // FLASH ON 闩锁：剔除已 ack 设备，集合空即完成
            val latch = flashLatch ?: return
            if (!latch.armed || latch.done) return
            // For example, with pending {A, B}, A's ack leaves {B} and B's ack empties the set and
            // completes the latch.
            latch.pending.remove(conn.device.address)
            if (latch.pending.isEmpty()) completeLatch(latch, "all acked")
        }

        override fun onDescriptorWrite(g: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            // CCCD 订阅完成(GATT 重获空闲),归零
            conn.cccdPending = false
            Log.d(TAG, "onDescriptorWrite ${conn.device.name} status=$status")
        }

        // Android 12 及以下 notify 回调(值在 characteristic.value)
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Pre-API-33 overload: the notified bytes are read from characteristic.value.
            if (characteristic.uuid == NOTIFY_UUID) characteristic.value?.let { onNotify(conn, it) }
        }

        // Android 13+ notify 回调
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // API 33+ overload: the bytes arrive as a separate parameter.
            if (characteristic.uuid == NOTIFY_UUID) onNotify(conn, value)
        }
    }

    // ---------------- 读取：订阅通知 ----------------

    private fun subscribeNotify(g: BluetoothGatt, svc: BluetoothGattService, conn: DeviceConn) {
        val nc = svc.getCharacteristic(NOTIFY_UUID) ?: run {
            // A missing FFE1 only disables parameter sync; the device still becomes ready for
            // writes.
            Log.w(TAG, "FFE1 not found ${conn.device.name}, 参数同步不可用")
            return
        }
        conn.notifyChar = nc
        // Local registration must succeed before the CCCD write that tells the device to send
        // notifications.
        if (!g.setCharacteristicNotification(nc, true)) {
            Log.w(TAG, "enable notify failed ${conn.device.name}")
            return
        }
        val cccd = nc.getDescriptor(CCCD_UUID) ?: run {
            Log.w(TAG, "CCCD not found ${conn.device.name}")
            return
        }
        // Set before the write so drainNext pauses at once.
        conn.cccdPending = true
        // The API 33 overload returns a status code; older releases take the value from the
        // descriptor and return a boolean.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, ENABLE_NOTIFY) == BluetoothGatt.GATT_SUCCESS
        } else {
            cccd.value = ENABLE_NOTIFY
            g.writeDescriptor(cccd)
        }
        // 兜底:订阅写回调未到时也复位标志,避免命令队列一直暂停
        mainHandler.postDelayed({ conn.cccdPending = false }, 1200L)
        Log.d(TAG, "subscribe FFE1 notify ${conn.device.name} ok=$ok")
    }

    /** FFE1 notify 入口:按 CRLF 累积拆行后逐行处理。 */
    private fun onNotify(conn: DeviceConn, data: ByteArray) {
        val text = String(data, Charsets.US_ASCII)
        Log.d(
            TAG,
            "notify ${conn.device.name}: ${
                text.replace("\r", "\\r").replace("\n", "\\n")
            }"
        )
        // 按 CRLF 行累积;缓冲过长时只保留末尾 64 字符
        conn.rxBuf.append(text)
        // Limits growth when no CRLF arrives: above 256 chars only the last 64 are kept, dropping
        // any partial line before them.
        if (conn.rxBuf.length > 256) conn.rxBuf = StringBuilder(conn.rxBuf.takeLast(64))
        val rx = conn.rxBuf
        while (true) {
            // Handles several lines in one packet and lines split across packets. For example,
            // "FLASH 80 5\r\nTOR" processes one line and leaves "TOR" buffered.
            val idx = rx.indexOf("\r\n")
            if (idx < 0) break
            val line = rx.substring(0, idx).trim()
            rx.delete(0, idx + 2)
            if (line.isNotEmpty()) handleNotifyLine(line)
        }
        // 不带行终止的 "disconn" 也单独处理
        if (rx.toString().trim() == "disconn") {
            rx.setLength(0)
            handleNotifyLine("disconn")
        }
    }

    /** 处理一行 notify 文本:FLASH/TORCH 参数同步,disconn 提示。 */
    private fun handleNotifyLine(line: String) {
        // Splits on runs of spaces or tabs, so "FLASH  80\t5 3" gives four tokens.
        val parts = line.split(Regex("[ \t]+")).filter { it.isNotEmpty() }
        when (parts.firstOrNull()) {
            "FLASH" -> {
                val b = parts.getOrNull(1)?.toIntOrNull()
                val d = parts.getOrNull(2)?.toIntOrNull()
                // Brightness and duration are required; the meterB field may be absent.
                if (b == null || d == null) {
                    Log.w(TAG, "bad FLASH notify: $line")
                    return
                }
                val m = parts.getOrNull(3)?.toIntOrNull()
                val cur = _params.value
                // Device values are clamped the same way as local input, e.g. "FLASH 200 0"
                // becomes brightness 100 and durationA 1.
                val nb = b.coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)
                val nd = d.coerceIn(DURATION_A_MIN, DURATION_A_MAX)
                // 时长 B 段缺省时沿用现值
                val nm = (m ?: cur.meterB).coerceIn(METER_B_MIN, METER_B_MAX)
                val incoming = cur.copy(flashBrightness = nb, durationA = nd, meterB = nm)
                // Only an actual change updates, saves and reports, so echoes of the current
                // values stay silent.
                if (incoming.flashBrightness != cur.flashBrightness || incoming.durationA != cur.durationA || incoming.meterB != cur.meterB) {
                    _params.value = incoming
                    saveParams(incoming)
                    _lastParamResult.value = "已同步设备参数：FLASH ${incoming.flashBrightness} ${incoming.durationA} ${incoming.meterB}"
                    Log.d(TAG, "params synced from device: $line")
                }
            }
            "TORCH" -> {
                val p = parts.getOrNull(1)?.toIntOrNull()
                if (p == null) {
                    Log.w(TAG, "bad TORCH notify: $line")
                    return
                }
                val cur = _params.value
                val v = p.coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)
                if (v != cur.torchBrightness) {
                    val incoming = cur.copy(torchBrightness = v)
                    _params.value = incoming
                    saveParams(incoming)
                    _lastParamResult.value = "已同步设备参数：TORCH $v"
                    Log.d(TAG, "torch brightness synced from device: $v")
                }
            }
            else -> if (line == "disconn") {
                Log.d(TAG, "device will disconnect soon (cleared bonding)")
            } else {
                Log.d(TAG, "unknown notify: $line")
            }
        }
    }

    // ---------------- 命令下发 ----------------

    /** 广播 FLASH ON;传入 [onWritten] 时,待各设备写确认(或超时/无设备)后回调。 */
    fun sendFlashOn(onWritten: (() -> Unit)? = null) {
        // With no device ready, the callback runs at once so callers never wait.
        if (_connected.value.isEmpty()) {
            Log.w(TAG, "FLASH ON dropped (no device connected)")
            onWritten?.invoke()
            return
        }
        if (onWritten != null) {
            // An unfinished earlier latch completes now, so its caller is released before the new
            // one takes over.
            flashLatch?.let { completeLatch(it, "superseded") }
            val latch = FlashLatch(onWritten)
            flashLatch = latch
            // Completes the latch if it is not armed or acked within 900 ms of this call.
            mainHandler.postDelayed({ completeLatch(latch, "dispatch timeout") }, FLASH_DISPATCH_TIMEOUT_MS)
        }
        // Goes ahead of queued parameter commands. If a drain is already running, it still waits
        // for the current CMD_GAP_MS tick.
        enqueue(FLASH_CMD, first = true)
    }

    /** 闪光同步延时(ms) = 时长 A 档位对应 ms × 时长 B 档位百分比。 */
    fun flashSyncDelayMs(): Long {
        val p = _params.value
        val a = p.durationA.coerceIn(DURATION_A_MIN, DURATION_A_MAX)
        val b = p.meterB.coerceIn(METER_B_MIN, METER_B_MAX)
        // Levels are clamped again so index level−1 stays in range. With the loadParams defaults 5
        // and 3: 800 × 50 / 100 = 400 ms; the minimum 1 and 1 gives 200 × 20 / 100 = 40 ms.
        return DURATION_A_MS[a - 1] * METER_B_PERCENT[b - 1] / 100L
    }

    private fun completeLatch(latch: FlashLatch, reason: String) {
        if (latch.done) return
        latch.done = true
        // Clears flashLatch only if it still refers to this latch, so a late timeout for an old
        // latch cannot drop a newer one.
        if (flashLatch === latch) flashLatch = null
        Log.d(TAG, "FLASH ON write settled: $reason")
        // onDone is posted to the main looper rather than run inline, so it always runs on the
        // main thread after the current work.
        mainHandler.post { latch.onDone() }
    }

    /** 保存闪光参数(钳制到合法范围)并下发 FLASH SET。 */
    fun setFlashParams(brightness: Int, durationA: Int, meterB: Int): Boolean {
        // Values are clamped before saving and sending; for example, 5, 12, 0 becomes "FLASH SET
        // 10 10 1".
        val b = brightness.coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)
        val a = durationA.coerceIn(DURATION_A_MIN, DURATION_A_MAX)
        val m = meterB.coerceIn(METER_B_MIN, METER_B_MAX)
        val updated = _params.value.copy(flashBrightness = b, durationA = a, meterB = m)
        // Parameters are saved even with no device connected; the return value only says whether
        // the command was queued.
        _params.value = updated
        saveParams(updated)
        return enqueue("FLASH SET $b $a $m")
    }

    /** 保存手电亮度(钳制到合法范围)并下发 TORCH SET。 */
    fun setTorchBrightness(brightness: Int): Boolean {
        val b = brightness.coerceIn(BRIGHTNESS_MIN, BRIGHTNESS_MAX)
        val updated = _params.value.copy(torchBrightness = b)
        _params.value = updated
        saveParams(updated)
        // Clamped like the flash values; for example, 0 is sent as "TORCH SET 10".
        return enqueue("TORCH SET $b")
    }

    private fun enqueue(cmd: String, first: Boolean = false): Boolean {
        if (_connected.value.isEmpty()) {
            Log.w(TAG, "cmd dropped (no device connected): $cmd")
            // A dropped FLASH ON leaves the parameter result text unchanged.
            if (cmd != FLASH_CMD) {
                _lastParamResult.value = "未连接闪光灯，参数未下发"
            }
            return false
        }
        synchronized(cmdQueue) {
            // Inserting at the head lets a flash trigger overtake pending parameter commands.
            if (first) cmdQueue.addFirst(cmd) else cmdQueue.addLast(cmd)
        }
        // Starts a chain only when none is running; an active chain will pick up this command.
        if (!draining) drainNext()
        return true
    }

    private fun drainNext() {
        // CCCD 订阅进行中:GATT 忙,稍后再试
        if (conns.values.any { it.cccdPending }) {
            draining = true
            mainHandler.postDelayed({ drainNext() }, 60L)
            return
        }
        val cmd = synchronized(cmdQueue) { cmdQueue.removeFirstOrNull() }
        if (cmd == null) {
            draining = false
            return
        }
        // The next drain is scheduled whatever the write outcome, so writes are at least 90 ms
        // apart; the chain stops once the queue is empty.
        draining = true
        writeNow(cmd)
        mainHandler.postDelayed({ drainNext() }, CMD_GAP_MS)
    }

    /** 把命令写到每台已就绪设备的 FFE2。 */
    private fun writeNow(cmd: String) {
        val payload = cmd.toByteArray(Charsets.US_ASCII)
        var sent = 0
        val written = ArrayList<String>()
        // Only ready devices with a write characteristic receive commands.
        for (conn in conns.values.filter { it.connected && it.writeChar != null }) {
            val c = conn.writeChar!!
            val g = conn.gatt ?: continue
            // On API 33+ success is the returned status. On older releases every write counts as
            // accepted, and the boolean result is not used.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else {
                c.value = payload
                g.writeCharacteristic(c)
                true
            }
            if (ok) {
                sent++
                written.add(conn.device.address)
            }
            Log.d(TAG, "$cmd -> ${conn.device.name} ok=$ok")
        }
        if (cmd != FLASH_CMD) {
            // Reports how many devices accepted the write, or failure when none did.
            _lastParamResult.value = if (sent > 0) "已下发：$cmd（$sent 台）" else "下发失败：$cmd"
        } else {
            // FLASH ON 闩锁:记下已接受写的设备,等其写确认
            val latch = flashLatch
            // Only the first FLASH ON write after the latch is created arms it; pending is
            // replaced with the accepted addresses.
            if (latch != null && !latch.armed && !latch.done) {
                latch.armed = true
                latch.pending.clear()
                latch.pending.addAll(written)
                // If no device accepted the write, the caller is released at once rather than
                // after the ack timeout.
                if (latch.pending.isEmpty()) {
                    completeLatch(latch, "no device accepted write")
                } else {
                    mainHandler.postDelayed({ completeLatch(latch, "ack timeout") }, FLASH_ACK_TIMEOUT_MS)
                }
            }
        }
    }
}
