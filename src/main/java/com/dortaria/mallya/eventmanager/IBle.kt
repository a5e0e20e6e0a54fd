/*
 * Defines the BLE entry point: accessors for the per-feature services plus calls that control
 * scanning, pairing, pending connections and the choice between pairing and auto-connect mode. Ble
 * implements it as a singleton that hands out the same service objects on every call.
 */
package com.dortaria.mallya.eventmanager

import com.dortaria.mallya.eventmanager.services.interfaces.ConfigurationService
import com.dortaria.mallya.eventmanager.services.interfaces.DeviceInformationService
import com.dortaria.mallya.eventmanager.services.interfaces.EasylogEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.ErrorEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.ImmediateAlertService
import com.dortaria.mallya.eventmanager.services.interfaces.InjectionEventsService
import com.dortaria.mallya.eventmanager.services.interfaces.PowerManagementEventService
import com.dortaria.mallya.eventmanager.services.interfaces.StatusService
import com.dortaria.mallya.eventmanager.services.interfaces.TraceEventsService

interface IBle {

    fun traceEventsService() : TraceEventsService

    fun statusService() : StatusService

    fun deviceInformationService() : DeviceInformationService

    fun powerManagementService() : PowerManagementEventService

    fun errorEventsService() : ErrorEventsService

    fun configurationService() : ConfigurationService

    fun injectionEventsService() : InjectionEventsService

    fun easylogEventsService() : EasylogEventsService

    fun immediateAlertService() : ImmediateAlertService

    /**
     * Starts scanning and pairing of devices.
     */
    fun startScan()

    /**
     * lock defaults to false; a stop with lock true is the one that unlockScan later releases.
     */
    fun stopScan(lock : Boolean = false)

    fun unpair(deviceId: String)

    /**
     * Allows scanning again after it was stopped with a lock.
     */
    fun unlockScan()

    fun closePendingConnections()

    /**
     * Answered per device id; Ble reports the peripheral's paired flag and false for unknown ids.
     */
    fun isConnected(deviceId: String) : Boolean

    /**
     * In Ble this and switchToAutoConnectMode set the same pairingMode flag, to true and false
     * respectively.
     */
    fun switchToPairingMode()

    fun switchToAutoConnectMode()
}
