/*
 * Reads a device's PowerManagement state on request and passes each value, with its device id, to
 * the callback given to register. Notifications can be enabled or disabled per device.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementEventReceiver

interface PowerManagementEventService {

    fun readPowerManagement(deviceId: String)

    fun register(callback: (String, PowerManagement) -> Unit): PowerManagementEventReceiver

    fun disableNotifying(deviceId: String)
    fun enableNotifying(deviceId: String)

}
