/*
 * Syncs injection events from a device over BLE in two phases. scheduleSync stores a fresh token
 * under the device id and asks for every event after the last stored duid. When that bulk reply
 * ends, onInjectionReceived gets the still-missing duids from the repository and requests them one
 * at a time, releasing each one as its reply arrives. The device's token is dropped once nothing
 * is missing, which ends its sync.
 */
package com.dortaria.mallya.eventmanager.sync

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral
import com.dortaria.mallya.ble.services.injections.InjectionEventRequest
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.utils.LogUtils

class InjectionsSyncManager {
    private val maxFlashSize = 100L
    private val injectionRepository = InjectionRepository()
    private val easylogRepository = EasylogRepository()
    private val pendingSynchronisations: MutableMap<String, InjectionsSyncToken> = mutableMapOf()

    fun scheduleSync(device: EasylogPeripheral) {
        // Replaces any token already held for this device, so a repeated call restarts that
        // device's sync from the bulk phase.
        pendingSynchronisations[device.deviceId] = InjectionsSyncToken(device)
        getPendingInjections(device)
    }

    /**
     * False when the device has no token, because the null current duid never equals a Long.
     */
    fun isSyncInjection(deviceId: String, duid: Long) =
        pendingSynchronisations[deviceId]?.currentPendingDuid == duid

    fun onInjectionReceived(deviceId: String, duid: Long?, lastPacket: Boolean) {
        // Only a reply without a duid, or the last packet of a reply, moves the sync on; other
        // packets change nothing here.
        if (pendingSynchronisations.containsKey(deviceId) && (duid == null || lastPacket)) {
            val token = pendingSynchronisations[deviceId]!!
            val easylog = easylogRepository.getEasylog(deviceId)
            easylog?.apply {
                if (token.pendingBulk) {
                    token.setMissingDuids(
                        injectionRepository.getMissingDuids(
                            maxFlashSize,
                            deviceId,
                            registrationId
                        )
                    )
                } else {
                    // A response without a duid means the device no longer holds the pending one.
                    (duid ?: token.currentPendingDuid)?.let { releaseDuid(it, token) }
                }
                fetchDuid(token)
            }
            // Cleared even when no easylog is found, so the next reply is handled as a single-duid
            // reply.
            token.pendingBulk = false
        }
    }

    private fun fetchDuid(syncToken: InjectionsSyncToken) {
        val duid = syncToken.fetchDuid()
        if (duid != null)
            syncToken.device.injectionEventsBleService?.sendRequest(
                InjectionEventRequest(
                    InjectionEventRequest.Command.OneInjection,
                    duid.toInt()
                )
            )
        else {
            pendingSynchronisations.remove(syncToken.id)
        }
    }

    private fun releaseDuid(duid: Long, syncToken: InjectionsSyncToken) =
        syncToken.releaseDuid(duid)
            .also { LogUtils.d("MALLYA", "DUID SYNC RELEASED: $it") }

    private fun getPendingInjections(device: EasylogPeripheral) {
        easylogRepository.getEasylog(device.deviceId)?.apply {
            val lastDuid = injectionRepository.getLastDuid(uniqueId, registrationId)
            pendingSynchronisations[device.deviceId]?.pendingBulk = true

            // Example: a last stored duid of 41 asks the device for events from 42 on.
            device.injectionEventsBleService?.sendRequest(
                InjectionEventRequest(
                    InjectionEventRequest.Command.FromDuid,
                    lastDuid.toInt() + 1
                )
            )
        }
    }
}
