/*
 * Registers one callback that receives a device id, that device's injection strings and a flag
 * saying whether synchronization is required.
 */
package com.dortaria.mallya.eventmanager.services.interfaces

import com.dortaria.mallya.eventmanager.services.receivers.InjectionEventsReceiver

interface InjectionEventsService {

    fun registerBroadcastReceiver(
        callback: (deviceId: String, lInjections: List<String>, synchronizationRequired: Boolean) -> Unit
    ): InjectionEventsReceiver

}
