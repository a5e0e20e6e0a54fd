/*
 * Persists one injection as a Realm record: pairing and device identifiers, a timestamp with a
 * second rank and time zone, a drug with its pen model, and a dose counted in increments. The dose
 * is never stored. It is derived from incrementsSet and the drug's stepDose, and the increment and
 * decrement methods move incrementsSet one step at a time. Assigning a drug also copies its pen
 * model and clamps incrementsSet, so the secondary constructor sets incrementsSet before the drug.
 * When no drug is stored, the getter builds an undetermined placeholder, so each drug!! here gets
 * a value.
 */
package com.dortaria.mallya.entity

import com.dortaria.mallya.utils.MallyaApplication

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Realm object that describes an injection.
 */
open class Injection : RealmObject {

    /**
     * Filled with a random UUID by the no-argument constructor, which every constructor runs
     * first.
     */
    @PrimaryKey
    @Required
    var injectionPk: String = ""
        private set

    var duid: Long = 0
        private set

    @Required
    var easylogRegistrationId: String = ""
        private set

    @Required
    var easylogUniqueId: String = ""
        private set

    var mountingId: Int = 0
        private set

    @Required
    var date: Date? = null
        set(date) {
            // Null is rejected, so date stays null only until its first assignment.
            require(date != null) { "Timestamp should be not null" }
            field = date
        }

    /**
     * Worked example: 4 increments of a drug with stepDose 0.5 give a dose of 2.0.
     */
    val dose: Float
        get() = incrementsSet * drug!!.stepDose

    var dateSecondRank: Long = 0L
        private set

    @Required
    var dateTimeZone: String = ""
        private set

    // Falls back to an "UNDETERMINED" drug built from the pen model when none is stored
    var drug: Drug? = null
        get() {
            if (field != null) {
                return field
            }
            // The placeholder is rebuilt on every read and never stored in the field; with no pen
            // model, empty strings and an empty list are used.
            val penModel: PenModel = PenModel(
                this.penModel?.penModelPk ?: "", this.penModel?.name ?: "",
                this.penModel?.brand ?: "", this.penModel?.metasUUID ?: listOf()
            )
            return Drug(
                "UNDETERMINED",
                MallyaApplication.res.undeterminedDrugName,
                1f,
                10f,
                "#00000000",
                "#BBBBBB",
                "",
                DrugType.BASAL,
                penModel
            )
        }
        set(value) {
            require(value != null) { "Drug should be not null" }
            field = value
            // The drug must carry a pen model, or this throws.
            this.penModel = value.penModel!!
            // Clamp the set increments to the range the drug allows
            val maxIncrement = value.maxDose / value.stepDose
            // Example: maxDose 10 and stepDose 3 give a maximum of 3.33, so 4 increments drop to 3
            // after truncation, while 3 stays unchanged.
            if (incrementsSet > maxIncrement) incrementsSet = maxIncrement.toLong()
            // Zero or negative counts become 1, so assigning a drug always leaves at least one
            // increment.
            if (incrementsSet <= 0) incrementsSet = 1
        }

    var penModel: PenModel? = null
        private set

    fun isUnderterminedDose(): Boolean{
        // True for the placeholder, and also for a stored drug whose key is "UNDETERMINED".
        return drug!!.drugPk == "UNDETERMINED"
    }

    var incrementsSet: Long = 0
        private set

    var incrementsDelivered: Long = 0
        private set

    var isPriming: Boolean = false

    var isComplete: Boolean = false

    var isUnreliableIncrement: Boolean = false

    var hasIncrementSet: Boolean = true

    var isDeleted: Boolean = false
        private set

    var injectionBackup: InjectionBackup? = null
        private set

    var updatedAt: Date? = null
        private set

    var updatedAtTimeZone: String? = null
        private set

    constructor() {
        injectionPk = UUID.randomUUID().toString()
        easylogUniqueId = ""
        easylogRegistrationId = ""
        // Records the device's default zone at construction time.
        dateTimeZone = TimeZone.getDefault().id
        hasIncrementSet = true
    }

    constructor(
        duid: Long, pairingID: String, deviceId: String, mountingId: Int, timestamp: Date,
        secondRank: Long, incrementsSet: Long, drug: Drug?, isComplete: Boolean,
        notReliableDetectionFlag: Boolean = false, hasIncrementSetFlag: Boolean = true,
        penModel: PenModel
    ) : this() {
        this.duid = duid
        this.easylogRegistrationId = pairingID
        this.easylogUniqueId = deviceId
        this.mountingId = mountingId
        this.date = timestamp
        this.dateSecondRank = secondRank
        this.incrementsSet = incrementsSet
        // Without a drug, only the pen model is kept, so incrementsSet is not clamped and reads
        // return the placeholder drug.
        drug?.let {
            this.drug = it
        } ?: run {
            this.penModel = penModel
        }
        this.isComplete = isComplete
        this.isUnreliableIncrement = notReliableDetectionFlag
        this.hasIncrementSet = hasIncrementSetFlag
    }

    fun incrementDose() {
        // Steps up only if one more step stays within maxDose. Example: with stepDose 0.5 and
        // maxDose 2, 3 increments become 4 (1.5 + 0.5 = 2), and at 4 nothing changes.
        if ((incrementsSet * drug!!.stepDose) + drug!!.stepDose <= drug!!.maxDose) {
            incrementsSet++
        }
    }

    fun setMinimumIncrement() {
        incrementsSet = 1
    }

    fun decrementDose() {
        // Floors at 0, unlike drug assignment, which raises the count to 1.
        if (incrementsSet - 1 >= 0) {
            incrementsSet--
        }
    }

    fun setDeleted() {
        this.isDeleted = true
    }

    fun backup() {
        // The snapshot is kept in injectionBackup, which equals and hashCode both take into
        // account.
        this.injectionBackup = InjectionBackup(this)
    }

    fun setUpdatedAt(updatedAt: Date, updatedAtTimeZone: TimeZone) {
        // Timestamps must not decrease; an equal value is accepted, and any value is accepted when
        // none is set yet.
        require(this.updatedAt == null || updatedAt >= this.updatedAt!!
        ) { "New updatedAt can't be lower than to the current updatedAt." }
        this.updatedAt = updatedAt
        this.updatedAtTimeZone = updatedAtTimeZone.id
    }


    /**
     * Drug and pen model are compared by key only. easylogRegistrationId, mountingId, dateTimeZone
     * and updatedAtTimeZone are ignored, and two injections without a drug match on the
     * placeholder key.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Injection
                && this.injectionPk==other.injectionPk
                && this.incrementsSet==other.incrementsSet
                && this.drug!!.drugPk==other.drug!!.drugPk
                && this.incrementsDelivered==other.incrementsDelivered
                && this.injectionBackup==other.injectionBackup
                && this.penModel?.penModelPk==other.penModel?.penModelPk
                && this.date==other.date
                && this.dateSecondRank==other.dateSecondRank
                && this.easylogUniqueId==other.easylogUniqueId
                && this.updatedAt==other.updatedAt
                && this.duid == other.duid
                && this.isPriming == other.isPriming
                && this.isComplete == other.isComplete
                && this.isDeleted == other.isDeleted
                && this.hasIncrementSet == other.hasIncrementSet
                && this.isUnreliableIncrement == other.isUnreliableIncrement)
    }

    /**
     * Every field hashed here is also compared in equals, so injections that compare equal on
     * those fields hash alike.
     */
    override fun hashCode(): Int {
        var result = injectionPk.hashCode()
        result = 31 * result + duid.hashCode()
        result = 31 * result + easylogUniqueId.hashCode()
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + dateSecondRank.hashCode()
        result = 31 * result + drug!!.drugPk.hashCode()
        result = 31 * result + (penModel?.penModelPk?.hashCode() ?: 0)
        result = 31 * result + incrementsSet.hashCode()
        result = 31 * result + isPriming.hashCode()
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + (injectionBackup?.hashCode() ?: 0)
        result = 31 * result + incrementsDelivered.hashCode()
        result = 31 * result + isComplete.hashCode()
        result = 31 * result + isUnreliableIncrement.hashCode()
        result = 31 * result + hasIncrementSet.hashCode()
        return result
    }

}
