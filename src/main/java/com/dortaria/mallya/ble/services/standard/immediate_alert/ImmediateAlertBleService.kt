/*
 * Sends an alert level to the peripheral. The level is turned into a one-byte array, passed
 * through encryption and written to the alert level characteristic.
 */
package com.dortaria.mallya.ble.services.standard.immediate_alert

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.extensions.encrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

/**
 * Service encodes data for ble and handles encryption.
 */
class ImmediateAlertBleService : BleService() {
    companion object {
        val factory: () -> ImmediateAlertBleService = { ImmediateAlertBleService() }
    }

    fun write(alertLevel: AlertLevel) {
        var data = ByteArray(1) { alertLevel.raw }

        // If encryption yields null, the method returns and nothing is written.
        data = data.encrypted(cryptoProvider) ?: return
        write(EasylogPeripheral.alertLevelCrtUUID, data)
    }
}
