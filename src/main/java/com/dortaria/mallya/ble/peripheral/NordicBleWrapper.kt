/*
 * Adapts one BluetoothDevice to the BleWrapper interface by driving a NordicBleManager and acting
 * as its connection observer and as a bonding observer. connect stores the context and callback
 * and creates the manager. It then either starts bonding, removes an existing bond on first
 * pairing, or connects directly, and after bonding, onBonded leads to the same delayed connect.
 * Connection events become onConnectionStateChange calls, and onDeviceReady hands the discovered
 * services to onServicesDiscovered. Characteristic operations are forwarded to the manager and do
 * nothing, or return false, until connect has created it.
 */
package com.dortaria.mallya.ble.peripheral

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.dortaria.mallya.ble.base.BleDevice
import com.dortaria.mallya.ble.base.BleWrapper
import com.dortaria.mallya.ble.base.BleWrapperCallback
import com.dortaria.mallya.utils.LogUtils

import no.nordicsemi.android.ble.observer.BondingObserver
import no.nordicsemi.android.ble.observer.ConnectionObserver

class NordicBleWrapper(device: BluetoothDevice) : BleWrapper<BluetoothDevice>,
    BondingObserver, ConnectionObserver {

    override var wrapperCallback: BleWrapperCallback? = null
    override var context : Context? = null

    override val hwDevice: BluetoothDevice = device

    /**
     * Keeps the bond receiver registered at most once and makes sure it is unregistered only if it
     * was registered.
     */
    private var bondCallbackRegistered : Boolean = false
    private val bondCallback = BondBroadcastReceiver(this)

    private var nordicBleManager : NordicBleManager?= null

    /**
     * Leaves nordicBleManager as it is; only the bond receiver and the callback are dropped.
     */
    override fun release() {
        if (bondCallbackRegistered) {
            context?.unregisterReceiver(bondCallback)
            bondCallbackRegistered = false
        }
        wrapperCallback = null
    }

    override fun deviceAddress(): String {
        return hwDevice.address
    }

    /**
     * Returns false when connect has not created a manager yet.
     */
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        return nordicBleManager?.let {
            it.readChar(characteristic)
        } ?: false
    }

    override fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray
    ) {
        nordicBleManager?.let {
            it.writeChar(characteristic, data)
        }
    }

    override fun setNotifying(
        enabled: Boolean,
        characteristic: BluetoothGattCharacteristic,
        useIndicateInsteadOfNotif: Boolean
    ) {
        if (useIndicateInsteadOfNotif) {
            nordicBleManager?.let {
                it.setIndicate(enabled, characteristic)
            }
        } else {
            nordicBleManager?.let {
                it.setNotifying(enabled, characteristic)
            }
        }
    }

    override fun connect(context: Context, callback: BleWrapperCallback, firstPairing: Boolean) {

        this.context = context
        wrapperCallback = callback

        // init manager
        nordicBleManager = NordicBleManager(this.context!!, wrapperCallback!!)
        nordicBleManager!!.setConnectionObserver(this)

        // On API levels above 30 without BLUETOOTH_CONNECT granted, this returns with the manager
        // created but with no bonding or connection started.
        if (Build.VERSION.SDK_INT > 30
            && ActivityCompat.checkSelfPermission(this.context!!, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // For an unbonded device, this registers for bond state broadcasts and requests bonding
        // after 500 ms. No connect is queued here; onBonded queues it.
        if (hwDevice.bondState == BluetoothDevice.BOND_NONE) {

            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)

            if (!bondCallbackRegistered) {
                context.registerReceiver(bondCallback, intentFilter)
                bondCallbackRegistered = true
            }

            Handler(Looper.getMainLooper()).postDelayed(
                { hwDevice.createBond() },
                500
            )
        } else if (firstPairing) {

            // removeBond is reached by reflection. If the lookup or the invocation throws,
            // removeSuccess stays false and the connection goes ahead with the existing bond. A
            // removed bond is reported as BOND_FAILURE with STATE_DISCONNECTED instead of
            // connecting.
            var removeSuccess = false
            try {
                LogUtils.d("MALLYA", "Mallya remove bond")
                removeSuccess = BluetoothDevice::class.java
                    .getDeclaredMethod("removeBond")
                    .invoke(hwDevice) as Boolean
            } catch (e: Exception) {
                LogUtils.d("MALLYA", "Mallya BluetoothDevice::removeBond() method not found")
            }

            LogUtils.d("MALLYA", "Mallya remove bond success: $removeSuccess")
            if (removeSuccess) {
                wrapperCallback?.onConnectionStateChange(BleDevice.BOND_FAILURE,
                    BluetoothProfile.STATE_DISCONNECTED)
            } else {
                connect(hwDevice)
            }
        } else {
            connect(hwDevice)
        }
    }

    /**
     * Queues a direct connection with autoConnect off, 500 ms later on the main looper, retrying
     * up to 5 times 100 ms apart. Does nothing if the manager is null.
     */
    private fun connect(device: BluetoothDevice) {

        Handler(Looper.getMainLooper()).postDelayed({

            nordicBleManager?.let {
                val request = it.connect(device)
                request.useAutoConnect(false)
                request.retry(5, 100)
                request.enqueue()
            }
        }, 500)
    }

    override fun disconnect() {
        val request = nordicBleManager?.disconnect()
        request?.enqueue()
    }

    // bond callback
    override fun onBonded(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onBonded")
        connect(device)
    }

    /**
     * Reported with the same status pair that connect uses after a successful bond removal.
     */
    override fun onBondingFailed(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onBondingFailed")
        wrapperCallback?.onConnectionStateChange(BleDevice.BOND_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
    }

    override fun onBondingRequired(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onBondingRequired")
    }

    // connection callback
    override fun onDeviceConnecting(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onDeviceConnecting")
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onDeviceConnected")
        wrapperCallback?.onConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    /**
     * Only logged; wrapperCallback hears nothing about the failure.
     */
    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        LogUtils.d("MALLYA", "Nordic onDeviceFailedToConnect")
    }

    /**
     * Services are forwarded only once the manager reports the device ready, and only if it holds
     * a service list. The status passed is always GATT_SUCCESS.
     */
    override fun onDeviceReady(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onDeviceReady")
        nordicBleManager?.let {
            it.getServices()?.let { services ->
                wrapperCallback?.onServicesDiscovered(services, BluetoothGatt.GATT_SUCCESS)
            }
        }

    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        LogUtils.d("MALLYA", "Nordic onDeviceDisconnecting")
    }

    /**
     * The disconnect reason is dropped; the callback always sees GATT_SUCCESS with
     * STATE_DISCONNECTED.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        LogUtils.d("MALLYA", "Nordic onDeviceDisconnected")
        wrapperCallback?.onConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    /**
     * Starts nothing and returns true; services reach the callback through onDeviceReady instead.
     */
    override fun discoverServices(): Boolean {
        return true
    }
}
