/*
 * Contract for reading the stored Application record and updating its terms-of-use, quick-start,
 * tracking and country-code fields.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.Application

interface IApplicationRepository {
    fun setTermsOfUseAccepted()
    fun setIsQuickStartAtLaunch(isQuickStartAtLaunch: Boolean)
    fun getApplication(): Application?
    fun setTrackingEnabled(newTracking: Boolean)
    fun updateCountryCode(marketPk: String)
}
