/*
 * Drives a market picker. loadData posts the displayable markets sorted by name, and
 * saveMarketByPosition maps a position in that list back to a market and stores its marketPk as
 * the application's country code. The remaining methods read the stored application record and
 * devices to answer simple yes/no or lookup questions.
 */
package com.dortaria.mallya.viewmodel.marketselection

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.Market
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IMarketRepository

class MarketSelectionViewModel(
        private val applicationRepository: IApplicationRepository, private val marketRepository: IMarketRepository,
        private val easylogRepository: IEasylogRepository, private val application: Application
) : ViewModel() {

    private val mMarkets = MutableLiveData<List<Market>>()
    val markets : LiveData<List<Market>> = mMarkets

    fun loadData() {
        mMarkets.postValue(marketRepository.getMarketToDisplay().sortedBy { it.name })
    }

    /**
     * True only when the latest terms-of-use version equals the accepted one. The application
     * record must exist.
     */
    fun isTermsOfUseAreAccepted(): Boolean {
        applicationRepository.getApplication()!!.let {
            return it.lastTermsOfUseVersion == it.lastTermsOfUseAcceptedVersion
        }
    }

    fun isQuickstartSkip(): Boolean {
        applicationRepository.getApplication()!!.let {
            return !it.isQuickStartAtLaunch
        }
    }

    /**
     * Returns the first stored device whose drug is null. It returns null when every device has a
     * drug or none are stored.
     */
    fun getNotAssociatedDevice(): Easylog? {
        easylogRepository.getAllEasylog().let {
            for (easylog in it) {
                if (easylog.drug == null) {
                    return easylog
                }
            }
        }
        return null
    }

    fun saveMarketByPosition(position: Int) {
        // mMarkets.value must already be set, because the !! throws before loadData's posted list
        // arrives. Positions outside 0 until size, such as -1 or size, leave the country code
        // unchanged.
        val selectedMarket = if (position >= 0 && position < mMarkets.value!!.size) mMarkets.value?.get(position) else null
        if (selectedMarket != null) {
            applicationRepository.updateCountryCode(selectedMarket.marketPk)
        }
    }

}
