/*
 * Reads and writes Injection records in the default Realm, scoped by duid, primary key, date or
 * the Easylog that produced them, and links them to Drug and Easylog records. Each method opens
 * its own Realm instance and closes it in a finally block, so nothing is shared between calls.
 * Results are returned as detached copies from copyFromRealm, so callers may use them after the
 * instance is closed. Writes happen inside executeTransaction after the records they depend on
 * have been looked up, and a missing record raises EntityNotFoundException before anything is
 * written.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IInjectionRepository
import io.realm.Realm
import io.realm.Sort
import java.util.Date

class InjectionRepository : IInjectionRepository {

    override fun getInjection(duid: Long, registrationId: String): Injection? {
        val realm = Realm.getDefaultInstance()
        try {
            val injection = realm.where(Injection::class.java)
                    .equalTo("duid", duid).and()
                    .equalTo("easylogRegistrationId", registrationId)
                    .findFirst()

            // Copies the managed object before the finally block closes the realm, since a managed
            // object becomes unusable once its realm is closed.
            return injection?.let { realm.copyFromRealm(it) }
        } finally {
            realm.close()
        }
    }

    override fun getInjection(injectionPk: String): Injection? {
        val realm = Realm.getDefaultInstance()
        try {
            val injection = realm.where(Injection::class.java)
                    .equalTo("injectionPk", injectionPk)
                    .findFirst()

            return injection?.let { realm.copyFromRealm(it) }
        } finally {
            realm.close()
        }
    }

    /**
     * Returns only the keys that exist, so unknown keys simply shorten the list; an empty array
     * gives an empty list.
     */
    override fun getInjections(injectionPks: Array<String>): List<Injection> {
        val realm = Realm.getDefaultInstance()
        try {
            val injections = realm.where(Injection::class.java)
                    .`in`("injectionPk", injectionPks)
                    .findAll()

            return realm.copyFromRealm(injections)
        } finally {
            realm.close()
        }
    }

    override fun getNotDeletedInjections(): List<Injection> {
        val realm = Realm.getDefaultInstance()
        try {
            val injections = realm.where(Injection::class.java)
                    .equalTo("isDeleted", false)
                    .findAll()

            return realm.copyFromRealm(injections)
        } finally {
            realm.close()
        }
    }

    /**
     * Realm's between is inclusive, so injections dated exactly at startDate or endDate are
     * included.
     */
    override fun getNotDeletedInjections(startDate: Date, endDate: Date): List<Injection> {
        val realm = Realm.getDefaultInstance()
        try {
            val injections = realm.where(Injection::class.java)
                    .equalTo("isDeleted", false)
                    .between("date", startDate, endDate)
                    .findAll()

            return realm.copyFromRealm(injections)
        } finally {
            realm.close()
        }
    }

    /**
     * The pen model comes from the drug first and is then replaced by the Easylog's pen model
     * whenever the injection is not a manual one. A manual injection therefore needs a drugPk,
     * because the drug is its only source of a pen model. A drugPk that matches no drug, or an
     * unknown registrationId/uniqueId pair, throws before the transaction starts.
     */
    override fun addInjection(duid: Long, registrationId: String, uniqueId: String, mountingId: Int, date: Date, dateSecondRank: Long, incrementsSet: Long, drugPk: String?, isComplete: Boolean, isPriming: Boolean, hasIncrementSet: Boolean, isUnreliableIncrement: Boolean): Injection? {
        val realm = Realm.getDefaultInstance()
        var result: Injection? = null
        try {
            var penModel: PenModel? = null

            val drug = drugPk?.let {
                val dbDrug = realm.where(Drug::class.java)
                        .equalTo("drugPk", it)
                        .findFirst()
                        ?: throw EntityNotFoundException("Drug not found")
                penModel = dbDrug.penModel

                dbDrug
            }

            // Injections created manually by the user are not tied to an existing Easylog
            if (uniqueId != "CREATED" || registrationId != "CREATED") {
                // Runs when either id differs from the marker, and overrides any pen model taken
                // from the drug.
                val easylog = realm.where(Easylog::class.java)
                        .equalTo("registrationId", registrationId).and()
                        .equalTo("uniqueId", uniqueId)
                        .findFirst()
                        ?: throw EntityNotFoundException("Easylog not found")

                penModel = easylog.penModel
            }

            val injection = Injection(duid, registrationId, uniqueId, mountingId, date, dateSecondRank, incrementsSet, drug, isComplete, isUnreliableIncrement, hasIncrementSet, penModel!!)
            injection.isPriming = isPriming

            realm.executeTransaction {
                val managedInjection = realm.copyToRealm(injection)
                // Stores the new injection, then returns a detached copy of the stored object so
                // the caller can read it after the realm is closed.
                result = realm.copyFromRealm(managedInjection)
            }
        } finally {
            realm.close()
        }

        return result
    }

    /**
     * Checks that the injection and its drug already exist before the upsert. injection.drug must
     * be non-null here, because it is dereferenced with !!.
     */
    override fun updateInjection(injection: Injection) {
        val realm = Realm.getDefaultInstance()
        try {
            realm.where(Injection::class.java)
                    .equalTo("injectionPk", injection.injectionPk)
                    .findFirst()
                    ?: throw EntityNotFoundException("Injection not found")

            realm.where(Drug::class.java)
                    .equalTo("drugPk", injection.drug!!.drugPk)
                    .findFirst()
                    ?: throw EntityNotFoundException("Drug not found")

            realm.executeTransaction {
                // Writes the detached object passed in over the stored row that matches its key.
                it.insertOrUpdate(injection)
            }
        } finally {
            realm.close()
        }
    }

    @Throws(EntityNotFoundException::class)
    override fun setAsPriming(injectionPk: String, isPriming: Boolean) {
        val realm = Realm.getDefaultInstance()
        try {
            // This is a managed object, so the change must be made inside the transaction below
            // and is persisted when that transaction commits.
            val injection = realm.where(Injection::class.java)
                    .equalTo("injectionPk", injectionPk)
                    .findFirst() ?: throw EntityNotFoundException("Injection not found")

            realm.executeTransaction {
                injection.isPriming = isPriming
            }
        } finally {
            realm.close()
        }
    }

    /**
     * Looks up the drug before the injection, so when both are missing the exception reports the
     * drug.
     */
    override fun updateDrug(injectionPk: String, drugPk: String) {
        val realm = Realm.getDefaultInstance()
        try {
            val drug = realm.where(Drug::class.java)
                    .equalTo("drugPk", drugPk)
                    .findFirst()
                    ?: throw EntityNotFoundException("Drug not found")

            val injection = realm.where(Injection::class.java)
                    .equalTo("injectionPk", injectionPk)
                    .findFirst()
                    ?: throw EntityNotFoundException("Injection not found")

            realm.executeTransaction {
                injection.drug = drug
            }
        } finally {
            realm.close()
        }
    }

    /**
     * Returns the duids in the flash window ending at the highest stored duid for this Easylog
     * that have no stored injection. Example: the highest stored duid is 10, maxFlashSize is 4 and
     * the stored duids are 6, 8 and 10, so the window is 6..10 and the result is [7, 9]. With no
     * stored injections for the Easylog, the result is an empty list.
     */
    override fun getMissingDuids(maxFlashSize: Long, uniqueId: String, registrationId: String): List<Long> {
        val duids = ArrayList<Long>()
        val realm = Realm.getDefaultInstance()
        try {
            // max returns null when no injection matches.
            val lastKnownDuid: Number? = realm.where(Injection::class.java)
                    .equalTo("easylogRegistrationId", registrationId)
                    .equalTo("easylogUniqueId", uniqueId)
                    .max("duid")

            if (lastKnownDuid != null) {
                val knownDuids = realm.where(Injection::class.java)
                        .equalTo("easylogRegistrationId", registrationId)
                        .equalTo("easylogUniqueId", uniqueId)
                        .between("duid", lastKnownDuid.toLong() - maxFlashSize, lastKnownDuid.toLong())
                        .findAll()
                        .map { it.duid }

                // Every duid in the flash window, starting no lower than 0, that is not stored yet
                ((if (lastKnownDuid.toLong() - maxFlashSize < 0) 0L else lastKnownDuid.toLong() - maxFlashSize)..lastKnownDuid.toLong()).forEach {
                    if (!knownDuids.contains(it)) {
                        duids.add(it)
                    }
                }
            }
        } finally {
            realm.close()
        }

        return duids
    }

    override fun getLastDuid(uniqueId: String, registrationId: String): Long {
        val realm = Realm.getDefaultInstance()
        try {
            val duid: Number? = realm.where(Injection::class.java)
                    .equalTo("easylogRegistrationId", registrationId)
                    .equalTo("easylogUniqueId", uniqueId)
                    .max("duid")

            // -1 means that no injection is stored yet for this Easylog.
            return duid?.toLong() ?: -1
        } finally {
            realm.close()
        }
    }

    /**
     * Finds the first Easylog with this uniqueId and returns its non-deleted injections whose
     * mountingId is above that Easylog's lastMountingId, ordered by date and then by
     * dateSecondRank. If no Easylog matches, the result is an empty list.
     */
    override fun getInjectionsWithUnknownMountingId(uniqueId: String): List<Injection> {
        val injections = ArrayList<Injection>()
        val realm = Realm.getDefaultInstance()
        try {
            val easylog = realm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

            if (easylog != null) {
                val newInjections = realm.where(Injection::class.java)
                        .equalTo("isDeleted", false).and()
                        .equalTo("easylogUniqueId", uniqueId)
                        .equalTo("easylogRegistrationId", easylog.registrationId)
                        .greaterThan("mountingId", easylog.lastMountingId)
                        .findAll()
                        .sort("date", Sort.ASCENDING, "dateSecondRank", Sort.ASCENDING)

                injections.addAll(realm.copyFromRealm(newInjections))
            }
        } finally {
            realm.close()
        }

        return injections
    }

    /**
     * Returns the non-deleted injections of the Easylog that have no drug and are dated on or
     * after startDate. If no Easylog has this uniqueId, the result is an empty list.
     */
    override fun getInjectionsWithoutDrug(uniqueId: String, startDate: Date): List<Injection> {
        val injections = ArrayList<Injection>()
        val realm = Realm.getDefaultInstance()
        try {
            val easylog = realm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst()

            if (easylog != null) {
                val dateInjections = realm.where(Injection::class.java)
                        .equalTo("isDeleted", false).and()
                        .equalTo("easylogUniqueId", uniqueId)
                        .equalTo("easylogRegistrationId", easylog.registrationId)
                        .greaterThanOrEqualTo("date", startDate).isNull("drug")
                        .findAll()

                injections.addAll(realm.copyFromRealm(dateInjections))
            }
        } finally {
            realm.close()
        }

        return injections
    }

    /**
     * Uses the same filter as getInjectionsWithoutDrug but throws when the Easylog is missing. It
     * assigns the Easylog's current drug to every matching injection in a single transaction.
     */
    override fun updateNewInjectionsDrug(uniqueId: String, startDate: Date) {
        val realm = Realm.getDefaultInstance()
        try {
            val easylog = realm.where(Easylog::class.java)
                    .equalTo("uniqueId", uniqueId)
                    .findFirst() ?: throw EntityNotFoundException("Easylog not found")

            realm.executeTransaction {
                // The query runs inside the transaction so that the managed results can be
                // modified directly.
                val injectionsWithoutDrug = realm.where(Injection::class.java)
                        .equalTo("isDeleted", false).and()
                        .equalTo("easylogUniqueId", uniqueId)
                        .equalTo("easylogRegistrationId", easylog.registrationId)
                        .greaterThanOrEqualTo("date", startDate).isNull("drug")
                        .findAll()

                injectionsWithoutDrug.forEach { it.drug = easylog.drug }
            }
        } finally {
            realm.close()
        }
    }
}
