/*
 * Picks session-seed broadcasts out of published maps and passes the device id and seed to an
 * optional callback. Other broadcast identifiers are ignored.
 */
package com.dortaria.mallya.ble.services.session_seed

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class SessionSeedBroadcastReceiver: ServiceSubscriber() {

    var onSessionSeedCallback: ((deviceId: String, seed: SessionSeed) -> Unit)? = null

    override fun onReceive(data: Map<String, Any>) {
        val broadcast = data[BleService.broadcastIdentifier]!! as String
        when(broadcast) {
            SessionSeedService.sessionSeedBroadcast -> {
                // A missing key throws on !!, and a value of another type throws on the cast.
                val seed = data[SessionSeedService.sessionSeedExtra]!! as SessionSeed
                val deviceId = data[BleService.deviceIdExtra]!! as String
                onSessionSeedCallback?.invoke(deviceId, seed)
            }
        }
    }

}
