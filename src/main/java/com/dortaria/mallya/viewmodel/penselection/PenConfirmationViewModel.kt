/*
 * Backs pen confirmation. load stores the easylog id and fetches the drug for the market's country
 * code. confirmSelection then writes that drug to the easylog, and confirmMoutingEvent records a
 * mounting id. Both confirm methods read uniqueId, so load must run first.
 */
package com.dortaria.mallya.viewmodel.penselection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IInjectionRepository

class PenConfirmationViewModel(private val easylogRepository: IEasylogRepository,
                               private val injectionRepository: IInjectionRepository,
                               private val drugRepository: IDrugRepository,
                               private val applicationRepository: IApplicationRepository):
    ViewModel() {
    private val mDrug = MutableLiveData<Drug>()
    /**
     * Read once at construction. A missing country code throws MarketNotDefinedException, so the
     * view model cannot be built without a market.
     */
    private val countryCode = applicationRepository.getApplication()!!.countryCode ?: throw MarketNotDefinedException(
        "Market Not Defined")
    private lateinit var uniqueId: String

    val drug: LiveData<Drug>
        get() = mDrug

    fun load(easylogUniqueId: String, drugKey: String) {
        uniqueId = easylogUniqueId
        // An unknown drug key posts nothing, leaving drug unset.
        drugRepository.getDrugById(drugKey, countryCode)?.run { mDrug.postValue(this) }
    }

    fun confirmSelection() {
        // Takes the drug from the LiveData, so a drug with a primary key must already be posted.
        easylogRepository.updateEasylogDrug(uniqueId, drug.value!!.drugPk!!)
    }

    fun confirmMoutingEvent() {
        val injections = injectionRepository.getInjectionsWithUnknownMountingId(uniqueId)
        // The last injection in the returned list supplies the id, and last() throws if the list
        // is empty.
        val mountingId = injections.last().mountingId

        easylogRepository.updateLatestMountingId(uniqueId, mountingId)
    }
}
