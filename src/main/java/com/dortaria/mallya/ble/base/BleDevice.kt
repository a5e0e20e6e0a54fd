package com.dortaria.mallya.ble.base

import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.dortaria.mallya.ble.util.CryptographyProvider
import com.dortaria.mallya.ble.util.ICryptoKeystore
import com.dortaria.mallya.utils.LogUtils

/**
 * Wraps one advertised peripheral. Services are built from serviceFactories on discovery, keyed by
 * service UUID string, and GATT events are routed to them.
 */
open class BleDevice(
    val context: Context,
    val advertisedUniqueId: ByteArray,
    var deviceId: String,
    val txPower: Int,
    val rssi: Int,
    val metaUUID: String,
    val serviceFactories: Map<String, () -> BleService>,
    override val keystore: ICryptoKeystore
) : CryptographyProvider {
    /**
     * Bond pairing fail code
     */
    companion object {
        const val BOND_FAILURE = 99
    }

    /**
     * BluetoothGatt Wrapper, the wrapper is used to operate GATT operation
     */
    var bleWrapper: BleWrapper<*>? = null

    /**
     * Event handler for call back section
     */
    var peripheralCallback: PeripheralCallback? = null

    /**
     * Whether the pairing has been confirmed
     */
    var paired = false

    /**
     * Key is ServiceUUID value is the BleService that handles events for this service
     */
    private var bleServices: HashMap<String, BleService> = hashMapOf()

    /**
     * BleWrapper callback
     */
    private val wrapperCallback = object : BleWrapperCallback {
        override fun onConnectionStateChange(status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    peripheralCallback?.onDeviceConnected(this@BleDevice)
                }
                // Callback runs before release(), because release() nulls peripheralCallback and
                // the event would otherwise be lost.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Callback first, to make sure the disconnect event is send
                    peripheralCallback?.onDeviceDisconnected(deviceId, status)
                    release()
                }
            }
        }

        override fun onCharacteristicChanged(
            serviceUUID: String,
            characteristicUUID: String,
            data: ByteArray
        ) {
            // Events for service UUIDs with no registered BleService are dropped.
            bleServices[serviceUUID]?.onCharacteristicChanged(characteristicUUID, data)
        }

        override fun onCharacteristicRead(
            serviceUUID: String,
            characteristicUUID: String,
            data: ByteArray
        ) {
            bleServices[serviceUUID]?.onCharacteristicRead(characteristicUUID, data)
        }

        override fun onServicesDiscovered(services: List<BluetoothGattService>, status: Int) {
            // After release() the wrapper is null, so a late discovery registers nothing and fires
            // no callback.
            bleWrapper?.let { bleWrapper ->

                services.forEach { service ->
                    serviceFactories[service.uuid.toString()]?.apply {
                        // create new BleService and call initialisation
                        val bleService = invoke()
                        bleService.init(deviceId, service, bleWrapper, this@BleDevice)
                        // Only UUIDs that have a factory get a service. A repeated UUID replaces
                        // the earlier instance.
                        bleServices[service.uuid.toString()] = bleService
                    }
                }

                LogUtils.d("MALLYA", "Discover ${services.size} services")
                LogUtils.d("MALLYA", "Device $this")

                // Invoke the service discovered callback if one is available
                peripheralCallback?.onServicesDiscovered(this@BleDevice)
            }
        }
    }

    /**
     * Null until discovery has registered a service for this UUID.
     */
    open fun getService(uuid: String): BleService? {
        return bleServices[uuid]
    }

    override val identifier: String get() {
        return deviceId
    }

    /**
     * Release the BleWrapper from this device
     */
    private fun release() {
        LogUtils.d("MALLYA", "Device $deviceId release")
        peripheralCallback = null
        bleWrapper?.release()
        bleWrapper = null
    }

    /**
     * Read current mac address from BluetoothGatt API
     */
    open fun deviceAddress(): String {
        // Empty string, not null, once the wrapper is gone or was never set.
        return bleWrapper?.deviceAddress() ?: ""
    }

    /**
     * Connect to BLE device
     */
    open fun connect() {
        // The flag is true only when the advertised txPower is negative. Nothing happens if no
        // wrapper is set.
        bleWrapper?.connect(context, wrapperCallback, txPower < 0)
    }

    /**
     * Call discover services
     */
    open fun discoverServices(): Boolean {
        // False when no wrapper is set.
        return bleWrapper?.discoverServices() ?: false
    }

    /**
     * Disconnect the ble device
     */
    open fun disconnect() {
        // Call disconnect on the bluetooth wrapper
        bleWrapper?.disconnect()
    }
}
