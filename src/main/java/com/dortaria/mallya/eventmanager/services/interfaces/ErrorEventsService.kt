/*
 * Sends ErrorEventRequest values to a device and delivers ErrorEvent values, tagged with the
 * device id, to the callback given to register. enableNotifying and disableNotifying switch
 * notifications per device.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.errors.ErrorEvent
import com.dortaria.mallya.ble.services.errors.ErrorEventRequest
import com.dortaria.mallya.ble.services.errors.ErrorEventsReceiver

interface ErrorEventsService {

    fun sendRequest(deviceId: String, request: ErrorEventRequest)

    fun register(callback: (String, ErrorEvent) -> Unit) : ErrorEventsReceiver

    fun enableNotifying(deviceId: String)
    fun disableNotifying(deviceId: String)

}
