/*
 * Forwards an alert level to the immediate alert BLE service of the peripheral that the accessor
 * returns for a device id.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.standard.immediate_alert.AlertLevel
import com.dortaria.mallya.eventmanager.services.interfaces.ImmediateAlertService

class ImmediateAlertServiceImpl(
    private val devicesAccessor: (deviceId: String) -> EasylogPeripheral?
) : ImmediateAlertService {
    override fun write(deviceId: String, alertLevel: AlertLevel) {
        // An unknown device or a peripheral without this service makes the write a silent no-op.
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.immediateAlertBleService?.write(alertLevel)
        }
    }
}
