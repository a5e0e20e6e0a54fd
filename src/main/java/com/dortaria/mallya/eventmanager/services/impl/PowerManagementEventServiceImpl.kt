/*
 * Connects power management calls for a device id to the BLE service of the peripheral that the
 * accessor returns. Registration goes to the shared PowerManagementBleService and covers all
 * devices, while the other calls act on one peripheral.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementBleService
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementEventReceiver
import com.dortaria.mallya.eventmanager.services.interfaces.PowerManagementEventService

class PowerManagementEventServiceImpl(
    private val devicesAccessor: (deviceId: String) -> EasylogPeripheral?
) : PowerManagementEventService {
    /**
     * The callback is handed to the BLE service unchanged and is not tied to any device id.
     */
    override fun register(
        callback: (deviceId: String, powerManagement: PowerManagement) -> Unit
    ): PowerManagementEventReceiver {
        return PowerManagementBleService.register(callback)
    }

    /**
     * An unknown device or a peripheral without the service makes this and the calls below silent
     * no-ops.
     */
    override fun enableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.powerManagementBleService?.enableNotifying()
        }
    }

    override fun disableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.powerManagementBleService?.disableNotifying()
        }
    }

    /**
     * The values read come back through callbacks registered with register, not as a return value.
     */
    override fun readPowerManagement(deviceId: String) {
        devicesAccessor(deviceId)?.let { peripheral ->
            peripheral.powerManagementBleService?.readPowerManagementValues()
        }
    }
}
