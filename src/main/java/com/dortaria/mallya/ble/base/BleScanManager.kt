/*
 * Turns raw scan hits into typed devices: the scanner wrapper reports each result to an internal
 * callback, which asks the peripheral builder for a device of type T and passes any non-null
 * device on to the scan callback. load must run before scan, stopScan or any result arrives,
 * because all three collaborators are lateinit.
 */
package com.dortaria.mallya.ble.base

import android.content.Context

class BleScanManager<T : BleDevice>(private val context: Context) :
    BleScanManagerWrapper<T> {
    /**
     * Reading any of these three fields before load has assigned them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peripheralBuilder: PeripheralBuilder<T>
    private lateinit var scanCallback: PeripheralScanCallback<T>
    private lateinit var scannerWrapper: BleScannerWrapper

    private val scannerWrapperCallback = object : BleScannerWrapperCallback {
        override fun onScanResult(
            device: Any,
            rssi: Int,
            txPower: Int,
            serviceData: Map<String, ByteArray>
        ) {
            // A null from the builder means the result is not a wanted device, so it is dropped
            // without reaching the scan callback.
            peripheralBuilder.buildPeripheral(
                context,
                device,
                rssi,
                txPower,
                serviceData
            )?.apply {
                scanCallback.onDeviceDiscovered(this)
            }
        }
    }

    override fun load(
        peripheralBuilder: PeripheralBuilder<T>,
        scanCallback: PeripheralScanCallback<T>,
        scannerWrapper: BleScannerWrapper
    ) {
        this.peripheralBuilder = peripheralBuilder
        this.scanCallback = scanCallback
        this.scannerWrapper = scannerWrapper
    }

    /**
     * The same internal callback instance is handed over on every scan call.
     */
    override fun scan(serviceDataUUID: List<String>, lowPower: Boolean) {
        scannerWrapper.startScan(serviceDataUUID, lowPower, scannerWrapperCallback)
    }

    override fun stopScan() {
        scannerWrapper.stopScan()
    }
}
