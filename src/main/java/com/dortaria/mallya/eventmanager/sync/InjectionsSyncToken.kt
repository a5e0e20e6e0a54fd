/*
 * Holds one device's sync state: the missing duids still to fetch and the duid currently
 * requested. fetchDuid only reads the head of the list; releaseDuid removes that duid only when it
 * matches the current duid, and returns false otherwise.
 */
package com.dortaria.mallya.eventmanager.sync

import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

class InjectionsSyncToken(val device: EasylogPeripheral) {
    val id: String
        get() = device.deviceId

    private val missingDuids: MutableList<Long> = mutableListOf()
    var currentPendingDuid: Long? = null
    var pendingBulk: Boolean = true

    fun setMissingDuids(duids: List<Long>) {
        missingDuids.clear()
        missingDuids.addAll(duids)
    }

    fun fetchDuid(): Long? {
        currentPendingDuid = missingDuids.firstOrNull()
        return currentPendingDuid
    }

    fun releaseDuid(duid: Long): Boolean {
        return currentPendingDuid?.takeIf { it == duid }?.let {
            missingDuids.remove(duid)
        } ?: false
    }
}
