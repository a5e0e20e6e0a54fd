/*
 * Reads and writes Easylog records in the default Realm, along with the PenModel and Drug objects
 * they link to. Each method opens its own Realm instance and closes it in a finally block, so no
 * Realm state is held between calls. Reads return detached copies made with copyFromRealm, while
 * writes run inside executeTransaction, which cancels the whole write when a lookup inside it
 * throws EntityNotFoundException. Updates find the record by uniqueId, and all but
 * updateLatestMountingId call checkEasylog so that a missing record raises an error instead of
 * being skipped.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.DeviceInformation
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.utils.EasylogSlot

import io.realm.Realm
import io.realm.Sort

import java.util.Date
import java.util.TimeZone

class EasylogRepository : IEasylogRepository {

    /**
     * Results are sorted by number ascending and copied out of Realm, so the list stays readable
     * after the instance is closed in finally.
     */
    override fun getAllEasylog(): List<Easylog> {
        var realm: Realm? = null
        return try {
            realm = Realm.getDefaultInstance()

            realm.where(Easylog::class.java)
                .sort("number", Sort.ASCENDING)
                .findAll()
                .let { realm.copyFromRealm(it) }
        } finally {
            realm?.close()
        }
    }

    /**
     * Returns a detached copy of the first Easylog whose uniqueId matches, or null when none does.
     */
    override fun getEasylog(uniqueId: String): Easylog? {
        var realm: Realm? = null
        return try {
            realm = Realm.getDefaultInstance()

            realm.where(Easylog::class.java)
                .equalTo("uniqueId", uniqueId)
                .findFirst()
                ?.let { realm.copyFromRealm(it) }
        } finally {
            realm?.close()
        }
    }

    /**
     * Matches the slot's raw value against the number field that addEasylog assigns, and returns a
     * detached copy or null.
     */
    override fun getEasylogOnSlot(easylogSlot: EasylogSlot): Easylog? {
        var realm: Realm? = null
        return try {
            realm = Realm.getDefaultInstance()

            realm.where(Easylog::class.java)
                .equalTo("number", easylogSlot.raw)
                .findFirst()
                ?.let { realm.copyFromRealm(it) }
        } finally {
            realm?.close()
        }
    }

    /**
     * Throws EntityNotFoundException before anything is written if penModelPk matches no PenModel.
     */
    override fun addEasylog(uniqueId: String, uuid: String, registrationId: String, penModelPk: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()

            val penModel =
                realm.where(PenModel::class.java).equalTo("penModelPk", penModelPk).findFirst()
                    ?: throw EntityNotFoundException("PenModel not found")
            // These are the numbers already in use, and the loop below scans them to pick the new
            // record's number.
            val easylogNumbers = realm.where(Easylog::class.java).findAll()
                .map { it.number }

            // Lowest number not yet used by an Easylog
            var easylogNumber = 0
            // With stored numbers 0, 1 and 3, the loop tests 0 and 1, finds both taken, and stops
            // at 2, which becomes the new number; with no records stored, the number stays 0.
            while (easylogNumbers.any { it == easylogNumber }) {
                // If every value up to Integer.MAX_VALUE is taken, the number falls back to 0
                // instead of overflowing to a negative value.
                if (easylogNumber == Integer.MAX_VALUE) {
                    easylogNumber = 0
                    break
                }
                easylogNumber++
            }

            val easylog = Easylog(uniqueId, uuid, registrationId, easylogNumber, penModel)
            // If Easylog defines a primary key, insertOrUpdate overwrites an existing object with
            // the same key instead of adding a second one.
            realm.executeTransaction { transactionRealm -> transactionRealm.insertOrUpdate(easylog) }

        } finally {
            realm?.close()
        }
    }

    override fun updateDisconnectionDate(uniqueId: String, date: Date) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                // A throw here makes executeTransaction cancel the transaction and rethrow, so the
                // caller gets EntityNotFoundException and nothing is written.
                checkEasylog(easylog)

                // Passes the device's current default TimeZone to the entity setter together with
                // the date.
                easylog?.setDisconnectionDate(date, TimeZone.getDefault())
            }

        } finally {
            realm?.close()
        }
    }

    override fun updateDeviceInformation(uniqueId: String, deviceInformation: DeviceInformation) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                checkEasylog(easylog)

                // Copies the seven fields one at a time onto the managed DeviceInformation instead
                // of replacing the object; if the stored Easylog has no DeviceInformation, the !!
                // throws NullPointerException and the transaction is cancelled.
                easylog!!.deviceInformation!!.firmwareRevision = deviceInformation.firmwareRevision
                easylog.deviceInformation!!.hardwareRevision = deviceInformation.hardwareRevision
                easylog.deviceInformation!!.serialNumber = deviceInformation.serialNumber
                easylog.deviceInformation!!.softwareRevision = deviceInformation.softwareRevision
                easylog.deviceInformation!!.manufacturerName = deviceInformation.manufacturerName
                easylog.deviceInformation!!.modelNumber = deviceInformation.modelNumber
                easylog.deviceInformation!!.hardwareSerialNumber = deviceInformation.hardwareSerialNumber
            }

        } finally {
            realm?.close()
        }
    }

    override fun updateRegistrationId(uniqueId: String, registrationId: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                checkEasylog(easylog)

                // checkEasylog has already thrown if the record is missing, so this ?. always
                // finds a non-null record.
                easylog?.registrationId = registrationId
            }

        } finally {
            realm?.close()
        }
    }

    /**
     * Both lookups run inside one transaction, so an unknown drugPk or uniqueId throws
     * EntityNotFoundException and leaves the record unchanged.
     */
    override fun updateEasylogDrug(uniqueId: String, drugPk: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val drug =
                    transactionRealm.where(Drug::class.java).equalTo("drugPk", drugPk)
                        .findFirst()
                        ?: throw EntityNotFoundException("Drug not found")
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                checkEasylog(easylog)

                // The Drug assigned here is the managed object from this same transaction, so the
                // link points at the stored Drug.
                easylog?.drug = drug
            }

        } finally {
            realm?.close()
        }
    }

    /**
     * A missing uniqueId is not reported here: the transaction commits without any change.
     */
    override fun updateLatestMountingId(uniqueId: String, mountingId: Int) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                easylog?.lastMountingId = mountingId
            }

        } finally {
            realm?.close()
        }
    }

    /**
     * Clears the registration and mounting state but keeps the record, its number and its linked
     * objects.
     */
    override fun resetEasylog(uniqueId: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                checkEasylog(easylog)

                easylog?.registrationId = ""
                easylog?.lastMountingId = 0
            }

        } finally {
            realm?.close()
        }
    }

    /**
     * A missing uniqueId throws EntityNotFoundException here instead of doing nothing.
     */
    override fun removeEasylog(uniqueId: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction { transactionRealm ->
                val easylog = transactionRealm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

                checkEasylog(easylog)

                easylog?.deleteFromRealm()
            }

        } finally {
            realm?.close()
        }
    }

    /**
     * Callers depend on this throw to stop before they touch the record, which is why their later
     * ?. and !! calls never see null.
     */
    private fun checkEasylog(easylog: Easylog?) {
        easylog ?: throw EntityNotFoundException("Easylog not found")
    }

}
