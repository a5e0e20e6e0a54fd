/*
 * Contract for a scan manager: configure it once with load, then start and stop scanning.
 */
package com.dortaria.mallya.ble.base

interface BleScanManagerWrapper<T : BleDevice> {
    fun load(
        peripheralBuilder: PeripheralBuilder<T>,
        scanCallback: PeripheralScanCallback<T>,
        scannerWrapper: BleScannerWrapper
    )

    /**
     * Each string is a service UUID used to filter the scan.
     */
    fun scan(serviceDataUUID: List<String>, lowPower: Boolean)

    fun stopScan()
}
