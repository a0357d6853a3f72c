package cn.telteren.hub

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Watch heart rate through the bridge. */
@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    private fun assertState(a: MainActivity, state: String) =
        assertTrue(a.lastJs, a.lastJs.contains("__onBleState({\"state\":\"$state\""))

    private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val HR_CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

    @Test
    fun scanConnectReadBpmDisconnect() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val a = signedIn()
        a.bridge.bleScan(); idle()
        assertState(a, "scanning")
        val watch = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")
        shadowOf(watch).setName("Band 8")
        val cb = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        cb.onScanResult(0, ScanResult(watch, null, -50, 0L)); idle()
        assertTrue(a.lastJs, a.lastJs.contains("[{\"name\":\"Band 8\",\"address\":\"AA:BB:CC:DD:EE:01\"}]"))

        a.bridge.bleConnect("AA:BB:CC:DD:EE:01"); idle()
        assertState(a, "connecting")
        val gatt = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")).bluetoothGatts.single()
        val hr = BluetoothGattCharacteristic(HR_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(hr) })
        val gattCb = shadowOf(gatt).gattCallback
        gattCb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED); idle()
        assertState(a, "hr")
        gattCb.onCharacteristicChanged(gatt, hr, byteArrayOf(1, 72, 0)); idle()
        assertTrue(a.lastJs, a.lastJs.contains("__onBleHR({\"bpm\":72})"))
        gattCb.onCharacteristicChanged(gatt, hr, byteArrayOf(0, 80)); idle()
        gattCb.onCharacteristicChanged(gatt, hr, byteArrayOf(1, 44, 1)); idle()
        assertTrue(a.lastJs, a.lastJs.contains("__onBleHR({\"bpm\":80})"))

        a.bridge.bleDisconnect(); idle()
        assertState(a, "idle")
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun eachFailureReachesThePageAsItsState() {
        val a = signedIn()
        a.bridge.bleScan(); idle()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { -1 }); idle()
        assertState(a, "perm")

        grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        a.bridge.bleScan(); idle()
        assertState(a, "off")

        shadowOf(adapter).setEnabled(true)
        a.bridge.bleScan(); idle()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2); idle()
        assertState(a, "error")

        a.bridge.bleConnect("AA:BB:CC:DD:EE:02"); idle()
        val gatt = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).bluetoothGatts.single()
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS); idle()
        assertState(a, "noservice")
        idle(18_000)
        assertState(a, "timeout")
    }

    @Test
    fun aNewConnectKeepsItsOwnTimeout() {
        grantBluetooth()
        shadowOf(adapter).setEnabled(true)
        val a = signedIn()
        a.bridge.bleConnect("AA:BB:CC:DD:EE:03"); idle(10_000)
        a.bridge.bleConnect("AA:BB:CC:DD:EE:04"); idle(10_000)
        assertState(a, "connecting")
        idle(8_000)
        assertState(a, "timeout")
    }
}
