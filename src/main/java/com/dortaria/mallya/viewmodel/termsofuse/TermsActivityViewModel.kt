/*
 * Records acceptance of the terms of use through the application repository and reports whether
 * quick start is disabled in the stored record.
 */
package com.dortaria.mallya.viewmodel.termsofuse

import androidx.lifecycle.ViewModel

import com.dortaria.mallya.repository.IApplicationRepository

class TermsActivityViewModel(
    private val applicationRepository: IApplicationRepository

) : ViewModel() {

    fun acceptTermsOfUseVersion() = applicationRepository.setTermsOfUseAccepted()

    fun isQuickstartSkip(): Boolean =
            !applicationRepository.getApplication()!!.isQuickStartAtLaunch
}
