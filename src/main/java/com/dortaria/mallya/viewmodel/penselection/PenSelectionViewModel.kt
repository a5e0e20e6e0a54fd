/*
 * Builds the pen choice list for an easylog and can forget that easylog. load posts the easylog,
 * then fetches drugs for its pen model and flattens them into a header item per pen model followed
 * by one item per drug. forgetEasylog uses the id of the posted easylog, so it acts only after
 * load has found one.
 */
package com.dortaria.mallya.viewmodel.penselection

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.view.penchoice.PenChoiceItem

class PenSelectionViewModel(application: Application,
                            private val easylogRepository: IEasylogRepository,
                            private val drugRepository: IDrugRepository,
                            private val applicationRepository: IApplicationRepository,
                            private val ble: IBle): AndroidViewModel(application) {
    private val mPenChoices = MutableLiveData<List<PenChoiceItem>>()
    private val mEasylog = MutableLiveData<Easylog>()
    private val countryCode = applicationRepository.getApplication()!!.countryCode ?: throw MarketNotDefinedException(
        "Market Not Defined")

    val penChoices: LiveData<List<PenChoiceItem>>
        get() = mPenChoices

    val easylog: LiveData<Easylog>
        get() = mEasylog

    fun load(easylogUniqueId: String) {
        val easylog = easylogRepository.getEasylog(easylogUniqueId)
        // An unknown id posts nothing to either LiveData.
        if(easylog != null) {
            mEasylog.postValue(easylog)

            var penChoiceItems = ArrayList<PenChoiceItem>()
            // Sorting happens before groupBy, which keeps first-seen key order and element order.
            // Headers and the drugs under them therefore come out ordered by pen model name, then
            // drug name.
            val drugs = drugRepository.getDrugs(listOf(easylog.penModel!!), countryCode)
                .sortedWith(compareBy({ it.penModel!!.name }, { it.name }))
                .groupBy { it.penModel!! }

            drugs.forEach { thisPen ->
                val registeredSummary = thisPen.key.registeredSummary
                // registeredSummary is passed to getString as a string resource. Without one, the
                // header gets an empty summary.
                val summary = if (registeredSummary != null) {
                    getApplication<Application>().getString(registeredSummary)
                } else {
                    ""
                }
                penChoiceItems.add(PenChoiceItem(thisPen.key.name, summary))
                // Example: drugs "B" and "A" of pen "P" yield the items P header, A, B.
                thisPen.value.forEach { drug -> penChoiceItems.add(PenChoiceItem(drug)) }
            }

            mPenChoices.postValue(penChoiceItems)
        }
    }

    fun forgetEasylog() {
        val uniqueId = easylog.value?.uniqueId
        // Does nothing when no easylog has been posted. The repository entry is removed before the
        // BLE unpair.
        if(uniqueId != null) {
            easylogRepository.removeEasylog(uniqueId)
            ble.unpair(uniqueId)
        }
    }
}
