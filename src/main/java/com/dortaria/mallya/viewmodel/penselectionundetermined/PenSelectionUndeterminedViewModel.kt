package com.dortaria.mallya.viewmodel.penselectionundetermined

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IInjectionRepository
import com.dortaria.mallya.view.penchoice.PenChoiceItem

class PenSelectionUndeterminedViewModel
(
        application: Application,
        private val injectionRepository: IInjectionRepository,
        private val drugRepository: IDrugRepository,
        applicationRepository: IApplicationRepository
): AndroidViewModel(application)
{
    /**
     * The pk of the injection. Updated by the [load] function.
     */
    private var injectionPk = ""


    private val mPenChoices = MutableLiveData<List<PenChoiceItem>>()
    val penChoices: LiveData<List<PenChoiceItem>> = mPenChoices

    // The country code is read once, at construction, and a null value throws, so this view model
    // cannot exist without a market.
    private val countryCode: String = applicationRepository.getApplication()!!.countryCode
            ?: throw MarketNotDefinedException("Market Not Defined")

    /**
     * Load operation of the viewModel.
     * When this function finished processing, an event is posted in the [penChoices] live Data Notifying the view that data are available.
     * @param injectionPk pk of the injection whose pen choices are loaded
     */
    fun load(injectionPk: String)
    {
        this.injectionPk = injectionPk
        val penChoices = ArrayList<PenChoiceItem>()
        val injection = injectionRepository.getInjection(injectionPk)
        // When no injection matches the pk, an empty list is still posted, so observers always
        // receive a value.
        injection?.let {
            // The penModel of the injection is expected to be set here.
            val drugs = drugRepository.getDrugs(listOf(injection.penModel!!), countryCode).sortedBy { it.name }
            // The pen model comes first, with its summary resource resolved or empty text when it
            // has none. Its drugs follow, sorted by name.
            penChoices.add(PenChoiceItem(
                    injection.penModel!!.name,
                    injection.penModel!!.registeredSummary?.let { getApplication<Application>().getString(it) }
                            ?: ""
            ))
            drugs.forEach {
                penChoices.add(PenChoiceItem(it))
            }
        }

        // postValue lets load run off the main thread.
        mPenChoices.postValue(penChoices)
    }

    /**
     * @param drugPk drug selected by the user for the loaded injection
     */
    fun save(drugPk: String)
    {
        // save must follow load, because it uses the pk that load stored.
        injectionRepository.updateDrug(injectionPk, drugPk)
    }
}
