/*
 * Writes an AlertLevel to the device with the given id and returns nothing.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.ble.services.standard.immediate_alert.AlertLevel

interface ImmediateAlertService {

    fun write(deviceId: String, alertLevel: AlertLevel)

}
