/*
 * Converts the injection-receipt broadcast into a call to onInjectionReceipt, passing the device
 * id, the injections as a List and the synchronization flag. Any other identifier is ignored.
 */
package com.dortaria.mallya.eventmanager.services.receivers

import com.dortaria.mallya.ble.base.stream.ServiceSubscriber
import com.dortaria.mallya.eventmanager.services.impl.InjectionManager

class InjectionEventsReceiver : ServiceSubscriber() {

    var onInjectionReceipt: ((deviceId: String, lInjections: List<String>, synchronizationRequired: Boolean) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {

        val key: String = data[InjectionManager.broadcastIdentifier] as String

        when(key) {

            InjectionManager.injectionsReceiptBroadcast -> {

                // The injections extra is cast to an Array of String and then copied into a List
                // with toList. These extras are read only for the receipt broadcast.
                @Suppress("UNCHECKED_CAST")
                val lInjections = data[InjectionManager.injectionsReceiptExtra] as Array<String>
                val deviceId = data[InjectionManager.deviceIdExtra] as String
                val synchronized = data[InjectionManager.injectionsSyncFlagExtra] as Boolean

                onInjectionReceipt?.invoke(deviceId, lInjections.toList(), synchronized)

            }

        }


    }
}
