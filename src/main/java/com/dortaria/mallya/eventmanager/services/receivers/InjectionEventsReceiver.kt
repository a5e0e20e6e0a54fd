package com.dortaria.mallya.eventmanager.services.receivers

import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class InjectionEventsReceiver : ServiceSubscriber() {

    var onInjectionReceipt: ((deviceId: String, lInjections: List<String>, synchronizationRequired: Boolean) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {

        // Other keys are ignored; the payload fields below are only read for the injection key.
        val key: String = data["com.dortaria.injectionManager.broadcast.key"] as String

        when(key) {

            "com.dortaria.injectionManager.broadcast.injection" -> {

                // The payload must be a String array; a List fails this cast.
                @Suppress("UNCHECKED_CAST")
                val lInjections = data["com.dortaria.injectionManager.data.injection"] as Array<String>
                val deviceId = data["com.dortaria.injectionManager.deviceId"] as String
                val synchronized = data["com.dortaria.injectionManager.flag.synchronized"] as Boolean

                // The array is copied into a List; a null handler skips the event.
                onInjectionReceipt?.invoke(deviceId, lInjections.toList(), synchronized)

            }

        }


    }
}
