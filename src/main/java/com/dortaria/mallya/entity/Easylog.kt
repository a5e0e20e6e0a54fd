/*
 * Realm record of a pen, keyed by uniqueId. Realm builds instances through the no-argument
 * constructor, while app code sets the privately settable identity fields through the secondary
 * one. The drug setter and setDisconnectionDate are the only ways to change drugUpdatedDate and
 * the disconnection fields, so each of these pairs is updated together.
 */
package com.dortaria.mallya.entity

import com.dortaria.mallya.R
import com.dortaria.mallya.utils.EasylogSlot

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date
import java.util.TimeZone

/**
 * Realm object that describes a paired Easylog pen. Its number is its slot: 0 is A, 1 is B.
 */
open class Easylog() : RealmObject() {

    /**
     * Primary key, so no two stored pens share a uniqueId. In this class only the secondary
     * constructor assigns it.
     */
    @PrimaryKey
    @Required
    var uniqueId: String = ""
        private set

    @Required
    var uuid: String = ""
        private set

    @Required
    var registrationId: String = ""

    var number: Int = 0
        private set

    var lastMountingId: Int = 0

    // Setting a drug also stamps the date of the change.
    var drug: Drug? = null
        set(value) {
            field = value
            drugUpdatedDate = Date()
        }

    var drugUpdatedDate: Date? = null
        private set

    var penModel: PenModel? = null
        private set

    /**
     * A new record starts with an empty DeviceInformation instead of null.
     */
    var deviceInformation: DeviceInformation? = DeviceInformation()
        private set

    var disconnectionDate: Date? = null
        private set

    /**
     * The zone is kept beside the date as an id string because a Date holds no zone.
     */
    var disconnectionDateTimeZone: String? = null
        private set

    /**
     * Computed from number on each read. It is nullable because the slot lookup can return no
     * slot.
     */
    val slot: EasylogSlot?
        get() = EasylogSlot.valueOf(number.toByte())

    val easylogImage: Int
        get() = R.drawable.easylog

    /**
     * Fills the fields whose setters are private. Realm still needs the no-argument constructor.
     */
    constructor(uniqueId: String, uuid: String, registrationId: String, number: Int, penModel: PenModel) : this() {
        this.uniqueId = uniqueId
        this.uuid = uuid
        this.registrationId = registrationId
        this.number = number
        this.penModel = penModel
    }

    fun setDisconnectionDate(date: Date, timeZone: TimeZone) {
        this.disconnectionDate = date
        this.disconnectionDateTimeZone = timeZone.id
    }
}
