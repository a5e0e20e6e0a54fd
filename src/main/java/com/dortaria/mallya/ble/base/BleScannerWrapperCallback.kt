package com.dortaria.mallya.ble.base

/**
 * Receives each accepted scan result, with service data keyed by UUID string.
 */
interface BleScannerWrapperCallback {
    /**
     * Callback to allow user to
     * do anything after scann result
     */
    fun onScanResult(
        device: Any,
        rssi: Int,
        txPower: Int,
        serviceData: Map<String, ByteArray>
    )
}
