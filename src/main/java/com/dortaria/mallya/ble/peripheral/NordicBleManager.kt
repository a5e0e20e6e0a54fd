/*
 * Wraps the Nordic BleManager for one peripheral and turns its queued GATT requests into calls on
 * a BleWrapperCallback. Read, write, notification and indication requests go onto the manager's
 * request queue. Their success handlers pass the service UUID, characteristic UUID and bytes to
 * the callback, and their failure handlers only log. A private GATT callback keeps a copy of the
 * services found during discovery, which getServices exposes to the owning wrapper. Each request
 * method returns at once, and results arrive later through the callback.
 */
package com.dortaria.mallya.ble.peripheral

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context

import com.dortaria.mallya.ble.base.BleWrapperCallback
import com.dortaria.mallya.utils.LogUtils

import no.nordicsemi.android.ble.BleManager

class NordicBleManager(ctx: Context, private val wrapperCallback: BleWrapperCallback) : BleManager(ctx) {

    private var nordicBleManagerGattCallback: NordicBleManagerGattCallback? = null

    /**
     * Each call clears the previous callback's service list and gives the library a new callback,
     * so getServices reads from the callback created most recently.
     */
    override fun getGattCallback(): BleManagerGattCallback {
        nordicBleManagerGattCallback?.release()
        nordicBleManagerGattCallback = NordicBleManagerGattCallback()
        return nordicBleManagerGattCallback!!
    }

    private class NordicBleManagerGattCallback : BleManagerGattCallback() {

        val services = mutableListOf<BluetoothGattService>()

        fun release() {
            services.clear()
        }

        /**
         * Accepts every device by returning true, after replacing the stored list with a snapshot
         * of the discovered services.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            LogUtils.d("MALLYA", "Nordic gattCallback isRequiredServiceSupported")
            val discoveredServices: List<BluetoothGattService> = gatt.services
            LogUtils.d("MALLYA", "Services discovered on device: ${gatt.device}")
            services.clear()
            services.addAll(discoveredServices)
            return true
        }

        override fun onDeviceDisconnected() {
            LogUtils.d("MALLYA", "Nordic gattCallback onDeviceDisconnected")
        }

        override fun onServicesInvalidated() {
            LogUtils.d("MALLYA", "Nordic gattCallback onServicesInvalidated")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int) {
            LogUtils.d("MALLYA", "Nordic gattCallback onMtuChanged")
        }
    }

    /**
     * The UUIDs are turned into strings before the request is queued. True is returned as soon as
     * the request is queued, and the value or a logged failure status comes later.
     */
    fun readChar(characteristic: BluetoothGattCharacteristic) : Boolean {
        val serviceUUID = characteristic.service.uuid.toString()
        val charUUID = characteristic.uuid.toString()
        readCharacteristic(characteristic).with { device, data ->
            wrapperCallback.onCharacteristicRead(serviceUUID, charUUID, data.value!!)
        }.fail { device, status ->
            LogUtils.d("MALLYA", "Nordic READ FAILED : $status")
        }.enqueue()
        return true
    }

    /**
     * Passes the characteristic's own write type, so whether a response is awaited follows the
     * characteristic's setting.
     */
    fun writeChar(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        writeCharacteristic(characteristic, data, characteristic.writeType).fail { device, status ->
            LogUtils.d("MALLYA", "Nordic WRITE FAILED")
        }.enqueue()
    }

    fun setIndicate(enabled: Boolean, characteristic: BluetoothGattCharacteristic) {
        LogUtils.d("MALLYA", "Nordic setIndication $enabled for ${characteristic.service.uuid}")
        if (enabled) {
            val serviceUUID = characteristic.service.uuid.toString()
            val charUUID = characteristic.uuid.toString()
            // The handler is set before the enable request is queued, so indications that arrive
            // once the peripheral starts sending are forwarded as characteristic changes.
            setIndicationCallback(characteristic).with { device, data ->
                wrapperCallback.onCharacteristicChanged(serviceUUID, charUUID, data.value!!)
            }
            enableIndications(characteristic).fail { device, status ->
                LogUtils.d("MALLYA", "Nordic SET INDICATE FAILED : $status")
            }.enqueue()
        } else {
            // Only the disable request is queued; the handler set while enabling is left in place.
            disableIndications(characteristic).enqueue()
        }
    }

    fun setNotifying(enabled: Boolean, characteristic: BluetoothGattCharacteristic) {
        LogUtils.d("MALLYA", "Nordic setIndication $enabled")
        if (enabled) {
            val serviceUUID = characteristic.service.uuid.toString()
            val charUUID = characteristic.uuid.toString()
            setNotificationCallback(characteristic).with { device, data ->
                LogUtils.d("MALLYA", "Nordic notif callback")
                wrapperCallback.onCharacteristicChanged(serviceUUID, charUUID, data.value!!)
            }
            enableNotifications(characteristic).fail { device, status ->
                LogUtils.d("MALLYA", "Nordic SET NOTIFY FAILED : $status")
            }.enqueue()
        } else {
            disableNotifications(characteristic).enqueue()
        }
    }

    /**
     * Null until the library has asked for a GATT callback.
     */
    fun getServices() : List<BluetoothGattService>? {
        return nordicBleManagerGattCallback?.services
    }
}
