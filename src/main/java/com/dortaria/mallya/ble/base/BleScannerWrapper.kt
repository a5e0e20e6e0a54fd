/*
 * Contract for the platform scanner that BleScanManager drives.
 */
package com.dortaria.mallya.ble.base

interface BleScannerWrapper {
    fun startScan(
        serviceDataUUID: List<String>,
        lowPower: Boolean,
        callback: BleScannerWrapperCallback
    )

    fun stopScan()
}
