/*
 * Filters published maps for the power-management broadcast and hands the device id and the parsed
 * values to a callback. Maps that carry other broadcast identifiers are ignored.
 */
package com.dortaria.mallya.ble.services.powerManagement

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class PowerManagementEventReceiver: ServiceSubscriber() {

    var onPowerManagementChangedCallback: ((deviceId:String, power: PowerManagement) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        // Every key read here uses !!, so a map that lacks the identifier, the values or the
        // device id throws instead of being skipped.
        val broadcast = data[BleService.broadcastIdentifier]!! as String
        when(broadcast) {
            PowerManagementBleService.powerManagementReadBroadcast -> {
                val values = data[PowerManagementBleService.powerManagementExtra]!! as PowerManagement
                val deviceId = data[BleService.deviceIdExtra]!! as String
                onPowerManagementChangedCallback?.invoke(deviceId,values)
            }
        }
    }

}
