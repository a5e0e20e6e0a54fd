/*
 * Stores a copy of an injection as its own Realm object, so its values stay saved apart from the
 * Injection they came from. The second constructor copies each field of the given Injection into
 * the matching private field. After that the object exposes its fields only through getters, with
 * no setters. The drug and the pen model are kept as links to Realm objects.
 */
package com.dortaria.mallya.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date

/**
 * Kept open because Realm builds proxy subclasses of its model classes.
 */
open class InjectionBackup: RealmObject{

    /**
     * Copied from the source injection's key, and as a Realm primary key it must be unique among
     * stored backups.
     */
    @PrimaryKey
    private var injectionPk: String = ""
    @Required
    private var easylogUniqueId: String = ""
    @Required
    private var easylogRegistrationId: String = ""
    private var mountingId: Int = 0
    private var duid: Long = 0
    @Required
    private var date: Date? = null
    private var dateSecondRank: Long = 0
    private var incrementsDelivered: Long = 0
    private var incrementsSet: Long = 0
    private var hasIncrementSet: Boolean = true  //tells whether a dose was actually set, since incrementsSet alone may be 0
    private var isUnreliableIncrement: Boolean = false
    private var isComplete: Boolean = false
    @Required
    private var dateTimeZone: String = ""
    private var drug: Drug? = null
    private var penModel : PenModel? = null
    private var isPriming: Boolean = false

    //region accessors
    fun getInjectionPk() = injectionPk
    fun getDuid() = duid
    fun getEasylogUniqueId() = easylogUniqueId
    fun getEasylogRegistrationId() = easylogRegistrationId
    fun getMountingId() = mountingId
    fun getDate() = date
    fun getDateSecondRank() = dateSecondRank
    fun getDateTimeZone() = dateTimeZone
    fun getIncrementsDelivered() = incrementsDelivered
    fun getIncrementsSet() = incrementsSet
    fun getHasIncrementSet() = hasIncrementSet
    fun isUnreliableIncrement() = isUnreliableIncrement

    fun isComplete() = isComplete
    fun getPenModel() = penModel
    fun getDrug() = drug
    fun isPriming() = isPriming
    //endregion

    constructor() : super() {}

    /**
     * Any field added to this class must also be copied here, or backups will keep that field's
     * default value.
     */
    constructor(injection: Injection) : this() {
        injectionPk = injection.injectionPk
        duid = injection.duid
        easylogUniqueId = injection.easylogUniqueId
        easylogRegistrationId = injection.easylogRegistrationId
        mountingId = injection.mountingId
        incrementsDelivered = injection.incrementsDelivered
        incrementsSet = injection.incrementsSet
        hasIncrementSet = injection.hasIncrementSet
        isUnreliableIncrement = injection.isUnreliableIncrement
        isComplete = injection.isComplete
        date = injection.date
        dateSecondRank = injection.dateSecondRank
        dateTimeZone = injection.dateTimeZone
        penModel = injection.penModel
        drug = injection.drug
        isPriming = injection.isPriming
    }
}
