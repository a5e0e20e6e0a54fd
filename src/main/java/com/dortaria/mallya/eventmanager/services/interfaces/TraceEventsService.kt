/*
 * Sends TraceEventRequest values to a device and delivers TraceEvent values, tagged with the
 * device id, to the callback given to register. enableNotifying and disableNotifying switch
 * notifications per device.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventRequest
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver

interface TraceEventsService {

    fun sendRequest(deviceId: String, request: TraceEventRequest)

    fun register(callback: (String, TraceEvent) -> Unit) : TraceEventsReceiver

    fun enableNotifying(deviceId: String)
    fun disableNotifying(deviceId: String)

}
