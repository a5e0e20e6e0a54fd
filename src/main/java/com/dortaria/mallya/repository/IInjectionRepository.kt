/*
 * Contract for injection records, addressed either by an injectionPk string or by a duid number
 * within a uniqueId and registrationId pair. Single lookups return null when nothing matches,
 * while setAsPriming declares EntityNotFoundException for a missing key. Writes add a record from
 * its raw fields, replace a whole record, or change its drug or its priming flag.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException

import java.util.Date

interface IInjectionRepository {

    fun getInjections(injectionPks: Array<String>): List<Injection>

    fun getInjection(injectionPk: String): Injection?

    fun addInjection(duid: Long, registrationId: String, uniqueId: String, mountingId: Int, date: Date, dateSecondRank: Long, incrementsSet: Long, drugPk: String?, isComplete: Boolean, isPriming: Boolean, hasIncrementSet: Boolean, isUnreliableIncrement: Boolean): Injection?

    fun updateInjection(injection: Injection)

    @Throws(EntityNotFoundException::class)
    fun setAsPriming(injectionPk: String, isPriming: Boolean)

    /**
     * Two overloads read non-deleted injections, one bounded by a start and end date and one
     * without bounds.
     */
    fun getNotDeletedInjections(startDate: Date, endDate: Date): List<Injection>

    fun updateNewInjectionsDrug(uniqueId: String, startDate: Date)

    fun getInjectionsWithUnknownMountingId(uniqueId: String): List<Injection>

    fun getInjectionsWithoutDrug(uniqueId: String, startDate: Date): List<Injection>

    fun updateDrug(injectionPk: String, drugPk: String)

    fun getNotDeletedInjections(): List<Injection>

    fun getMissingDuids(maxFlashSize: Long, uniqueId: String, registrationId: String): List<Long>

    fun getLastDuid(uniqueId: String, registrationId: String): Long

    /**
     * The lookup is keyed by a duid within one registration, and it returns null when none matches.
     */
    fun getInjection(duid: Long, registrationId: String): Injection?
}
