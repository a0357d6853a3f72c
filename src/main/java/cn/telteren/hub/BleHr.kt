/*
 * Bridges a BLE heart-rate source to a web page by turning scan results, connection states and bpm
 * readings into JavaScript snippets passed to emit on the main thread. startScan fills an
 * address-keyed map of named devices and pushes the list to the page. connect stops scanning,
 * replaces any earlier GATT link and, once services are discovered, enables notifications on the
 * heart-rate characteristic. Incoming values go through parseHr before reaching the page. The gatt
 * and hrChar fields hold the shared connection state, and hrChar stays null until notifications
 * are set up, which the connect timeout uses to detect a stalled link.
 */
package cn.telteren.hub

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import java.util.LinkedHashMap
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bluetooth heart rate: scans for BLE devices, connects to one that exposes the
 * standard Heart Rate Service (0x180D / characteristic 0x2A37), and forwards each
 * bpm reading to the page through [emit] as a JavaScript callback.
 */
class BleHr(private val ctx: Context, private val emit: (String) -> Unit) {
    /**
     * Every page callback is posted through this handler, so emit always runs on the main thread
     * whatever thread the Bluetooth callback arrived on.
     */
    private val main = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    @Volatile private var scanning = false
    private var scanGen = 0
    /**
     * Insertion order is kept, so the page lists devices in the order they were discovered.
     */
    private val seen = LinkedHashMap<String, String>() // address -> name
    private var gatt: BluetoothGatt? = null
    private var hrChar: BluetoothGattCharacteristic? = null

    /**
     * The existence check and try/catch mean a missing or throwing page handler never raises an
     * error; payload must already be a valid JavaScript expression, such as JSON text.
     */
    private fun js(fn: String, payload: String) {
        main.post {
            emit("(function(){try{window.$fn&&window.$fn($payload);}catch(e){}})();")
        }
    }

    /**
     * Every status reaches the page as {state, message}: state is a short code the page can branch
     * on, and message is user-facing text.
     */
    private fun state(s: String, msg: String) =
        js("__onBleState", JSONObject().put("state", s).put("message", msg).toString())

    /**
     * From API 31, scanning and connecting need the two runtime Bluetooth permissions; earlier
     * versions need fine location for BLE scans. Any exception counts as not granted.
     */
    private fun hasPerm(): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        else ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) { false }

    private fun adapter() = try {
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    } catch (e: Exception) { null }

    /**
     * Checks run in the order permission, adapter, enabled, scanner, and each one returns after
     * reporting its own state, so the page learns exactly why nothing started.
     */
    fun startScan() {
        if (scanning) return
        if (!hasPerm()) return state("perm", "需要蓝牙权限才能连接手表")
        val ad = adapter() ?: return state("error", "此设备不支持蓝牙")
        if (!ad.isEnabled) return state("off", "手机蓝牙未打开，请先在系统设置中打开蓝牙")
        scanner = ad.bluetoothLeScanner
        if (scanner == null) return state("error", "蓝牙扫描服务不可用")
        seen.clear()
        // Sending an empty list first clears the devices the page still shows from a previous
        // scan.
        js("__onBleDevices", "[]")
        scanning = true
        try {
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Unfiltered scan: list all named devices and let the user pick their watch.
            scanner!!.startScan(null, settings, scanCb)
            state("scanning", "正在搜索附近的蓝牙设备…")
            // The scan stops on its own after 15 s without reporting idle; the flag and
            // generation checks make this a no-op if this scan already ended.
            val gen = ++scanGen
            main.postDelayed({ if (scanning && gen == scanGen) stopScan(false) }, 15000)
        } catch (e: Exception) { scanning = false; state("error", "无法开始扫描：${e.message ?: "未知错误"}") }
    }

    /**
     * notifyDone chooses whether the page gets an idle state; internal callers pass false so they
     * can report their own state.
     */
    fun stopScan(notifyDone: Boolean) {
        if (!scanning) return
        scanning = false
        try { scanner?.stopScan(scanCb) } catch (_: Exception) {}
        if (notifyDone) state("idle", "已停止搜索")
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(cbType: Int, result: ScanResult?) {
            val dev = result?.device ?: return
            val addr = dev.address ?: return
            // Reading the name can throw when a permission is missing; unnamed devices are dropped
            // because the user picks a device by name.
            val name = try { dev.name } catch (e: Exception) { null } ?: ""
            if (name.isBlank()) return
            if (seen.containsKey(addr)) return
            seen[addr] = name
            val list = JSONArray()
            // The whole list is resent each time, capped at 16 entries; a 17th device is stored in
            // seen but never reaches the page.
            for (e in seen.entries.take(16)) list.put(JSONObject().put("name", e.value).put("address", e.key))
            js("__onBleDevices", list.toString())
        }
        override fun onScanFailed(errorCode: Int) {
            // Only the flag is reset here; no stopScan call is made.
            scanning = false
            state("error", "扫描失败（错误码 $errorCode），请关闭再打开手机蓝牙后重试")
        }
    }

    private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val HR_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // Heart Rate Measurement: flag bit 0 selects a 16-bit (little-endian) or 8-bit value.
    private fun parseHr(v: ByteArray) {
        if (v.size < 2) return
        try {
            val flags = v[0].toInt() and 0xff
            // Example: bytes 01 48 00 have flag bit 0 set and give 0x0048 = 72 bpm, while bytes 00
            // 48 give 72 from the single byte.
            val bpm: Int = if (flags and 0x01 != 0) {
                if (v.size < 3) return
                ((v[1].toInt() and 0xff) or ((v[2].toInt() and 0xff) shl 8))
            } else (v[1].toInt() and 0xff)
            // Zero is discarded, and a 16-bit reading passes only when its high byte is zero.
            if (bpm in 1..255) js("__onBleHR", JSONObject().put("bpm", bpm).toString())
        } catch (_: Exception) {}
    }

    private val gattCb = object : BluetoothGattCallback() {
        @Suppress("DEPRECATION")
        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> { state("connected", "已连接，正在读取心率服务…"); try { g?.discoverServices() } catch (_: Exception) {} }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    state("disconnected", "连接已断开，请重新连接")
                    try { g?.close() } catch (_: Exception) {}
                    // The identity check stops a late disconnect of an older link from clearing
                    // the fields of a newer connection.
                    if (gatt === g) { gatt = null; hrChar = null }
                }
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
            g ?: return
            if (status != BluetoothGatt.GATT_SUCCESS) { state("error", "服务发现失败（$status），请重试"); return }
            // The characteristic is looked up under the standard service first, and if that fails,
            // every discovered service is searched for it.
            val ch = try { g.getService(HR_SERVICE)?.getCharacteristic(HR_CHAR) } catch (e: Exception) { null }
                ?: (try { g.services } catch (e: Exception) { null })?.let {
                    for (s in it) { val c = try { s.getCharacteristic(HR_CHAR) } catch (e: Exception) { null }; if (c != null) { return@let c } }
                    null
                }
            // The link is left open here; the connect timeout later closes it because hrChar is
            // still null.
            if (ch == null) { state("noservice", "已连接，但这款设备没有开放标准心率通道。请在手表上开始「心率测量」或运动模式后重试；华为/荣耀手表需在运动健康里开启连续心率。"); return }
            hrChar = ch
            try {
                // Enabling locally does not make the device send; writing the client configuration
                // descriptor is what asks it to notify. If the descriptor is missing, only the
                // local flag is set.
                g.setCharacteristicNotification(ch, true)
                val cccd = ch.getDescriptor(CCCD)
                if (cccd != null) {
                    // From API 33 the value is passed to writeDescriptor; older versions set it on
                    // the descriptor object and then write it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION") run { cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(cccd) }
                    }
                }
                // This state is reported as soon as the write is issued, not when it completes.
                state("hr", "心率通道已开启，请保持手表贴合手腕…")
            } catch (e: Exception) { state("error", "开启心率通知失败：${e.message ?: "未知错误"}") }
        }
        // The platform calls this value-passing overload from API 33 and the deprecated one below
        // on earlier versions, and both route into parseHr.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = parseHr(value) // API 33+
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt?, c: BluetoothGattCharacteristic?) { // before API 33
            val bs = try { c?.value } catch (e: Exception) { null } ?: return
            parseHr(bs)
        }
    }

    fun connect(address: String) {
        if (!hasPerm()) return state("perm", "需要蓝牙权限才能连接")
        if (address.isBlank()) return state("error", "设备地址无效")
        stopScan(false)
        // Any earlier link is torn down first, so only one GATT connection is held at a time.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null; hrChar = null
        val ad = adapter()
        if (ad == null || !ad.isEnabled) return state("off", "请先打开手机蓝牙")
        val dev = try { ad.getRemoteDevice(address) } catch (e: Exception) { return state("error", "无法获取设备，请重新搜索") }
        state("connecting", "正在连接 ${try { dev.name } catch (e: Exception) { null } ?: "设备"} …")
        gatt = try {
            // autoConnect false requests a direct connection, and TRANSPORT_LE forces a BLE link
            // on dual-mode devices.
            dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) { state("error", "连接失败：${e.message ?: "未知错误"}"); null }
        // Guard: if discovery never completes, don't leave the watch "连接中" forever.
        val mine = gatt
        main.postDelayed({
            // The timer acts only on the link this call made, so a later connect keeps its own
            // 18 s.
            val g = gatt
            if (g != null && g === mine && hrChar == null) {
                state("timeout", "连接超时。请确认手表处于可连接状态后重试")
                try { g.disconnect(); g.close() } catch (_: Exception) {}
                gatt = null
            }
        }, 18000)
    }

    fun disconnect() {
        stopScan(false)
        // Each call has its own try, so a failing disconnect still lets close run; idle is
        // reported even when nothing was connected.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null; hrChar = null
        state("idle", "已断开连接")
    }
}
