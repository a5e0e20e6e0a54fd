/*
 * Answers launch-time routing questions by reading the stored application record and the device
 * list on each call, keeping no state of its own.
 */
package com.dortaria.mallya.viewmodel.splash

import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IEasylogRepository

class SplashActivityViewModel(
    private val applicationRepository: IApplicationRepository,
    private val easylogRepository: IEasylogRepository
) : ViewModel() {

    /**
     * True only when both versions match, e.g. latest version 3 with accepted version 2 gives
     * false.
     */
    fun isTermsOfUseAreAccepted() = applicationRepository.getApplication()!!.run {
        lastTermsOfUseVersion == lastTermsOfUseAcceptedVersion
    }

    fun isQuickstartSkip(): Boolean =
        !applicationRepository.getApplication()!!.isQuickStartAtLaunch

    /**
     * First device with no drug set; null when every device has one or the list is empty.
     */
    fun getNotAssociatedDevice(): Easylog? =
        easylogRepository.getAllEasylog().firstOrNull { it.drug == null }

    fun countryCodeIsNull(): Boolean =
        applicationRepository.getApplication()!!.countryCode == null

}
