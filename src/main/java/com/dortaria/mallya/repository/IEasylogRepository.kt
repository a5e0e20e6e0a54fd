/*
 * Contract for stored Easylog records, each addressed by a uniqueId string except in the slot
 * lookup, which takes an EasylogSlot. Lookups return null when nothing matches. The other methods
 * are writes that create, remove or reset a record or change a single field of it.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.DeviceInformation
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.utils.EasylogSlot

import java.util.Date

interface IEasylogRepository {

    fun getEasylog(uniqueId: String): Easylog?

    fun getEasylogOnSlot(easylogSlot: EasylogSlot): Easylog?

    fun getAllEasylog(): List<Easylog>

    fun addEasylog(uniqueId: String, uuid: String, registrationId: String, penModelPk: String)

    fun removeEasylog(uniqueId: String)

    fun resetEasylog(uniqueId: String)

    fun updateDisconnectionDate(uniqueId: String, date: Date)

    fun updateRegistrationId(uniqueId: String, registrationId: String)

    fun updateLatestMountingId(uniqueId: String, mountingId: Int)

    fun updateEasylogDrug(uniqueId: String, drugPk: String)

    fun updateDeviceInformation(uniqueId: String, deviceInformation: DeviceInformation)

}
