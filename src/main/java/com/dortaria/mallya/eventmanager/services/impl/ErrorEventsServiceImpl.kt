/*
 * Forwards notification toggles and requests for a device id to that peripheral's error events BLE
 * service, and does nothing when the accessor or the peripheral yields null. Events reach
 * callbacks registered through ErrorEventsBleService.register, which takes no device id.
 * EasylogManager separately enables this service's notifications when a connection is done.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.errors.ErrorEvent
import com.dortaria.mallya.ble.services.errors.ErrorEventRequest
import com.dortaria.mallya.ble.services.errors.ErrorEventsBleService
import com.dortaria.mallya.ble.services.errors.ErrorEventsReceiver
import com.dortaria.mallya.eventmanager.services.interfaces.ErrorEventsService

class ErrorEventsServiceImpl(private val devicesAccessor: (String) -> EasylogPeripheral?)  : ErrorEventsService {

    override fun register(callback: (String, ErrorEvent) -> Unit): ErrorEventsReceiver {
        return ErrorEventsBleService.register(callback)
    }

    override fun enableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.errorEventsBleService?.enableNotifying()
    }

    override fun disableNotifying(deviceId: String) {
        devicesAccessor(deviceId)?.errorEventsBleService?.disableNotifying()
    }

    override fun sendRequest(deviceId: String, request: ErrorEventRequest) {
        devicesAccessor(deviceId)?.errorEventsBleService?.sendRequest(request)
    }
}
