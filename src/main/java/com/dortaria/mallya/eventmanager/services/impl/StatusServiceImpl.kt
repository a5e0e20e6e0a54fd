/*
 * Connects status calls to the BLE layer: register hands the callback to StatusBleService, and
 * readStatus starts a read on the peripheral found by device id.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusBleService
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.eventmanager.services.interfaces.StatusService

class StatusServiceImpl(
    private val devicesAccessor: (
        deviceId: String
    ) -> EasylogPeripheral?) :
StatusService {
    override fun register(
        callback: (deviceId: String, status: EasylogStatus) -> Unit
    ): StatusServiceReceiver {
        return StatusBleService.register(callback)
    }

    /**
     * Nothing happens for an unknown device or a peripheral without the status service; results
     * arrive through registered callbacks.
     */
    override fun readStatus(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.statusBleService?.readStatus()
        }
    }
}
