/*
 * Requests a status read for a device. The EasylogStatus comes back through the callback passed to
 * register, paired with the device id.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver

interface StatusService {

    fun readStatus(deviceId: String)

    fun register(callback: (String, EasylogStatus) -> Unit): StatusServiceReceiver

}
