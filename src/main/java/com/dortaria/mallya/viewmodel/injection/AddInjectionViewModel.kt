package com.dortaria.mallya.viewmodel.injection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IInjectionRepository
import com.dortaria.mallya.repository.IPenModelRepository
import com.dortaria.mallya.utils.EasylogSlot
import java.util.Date

/**
 * ViewModel class for adding an injection.
 *
 * @param drugRepository A repository used to get and save data related to Drug.
 * @param penModelRepository A repository used to get and save data related to PenModel.
 * @param easylogRepository A repository used to get and save data related to Easylog.
 * @param injectionRepository A repository used to get and save data related to Injection.
 * @param applicationRepository A repository used to get and save data related to Application.
 */
class AddInjectionViewModel(
    private val drugRepository: IDrugRepository,
    private val penModelRepository: IPenModelRepository,
    private val easylogRepository: IEasylogRepository,
    private val injectionRepository: IInjectionRepository,
    applicationRepository: IApplicationRepository
) : ViewModel() {

    // Selected drug currently
    private val mDrugSelected = MutableLiveData<Drug>()

    /**
     * Selected drug currently
     */
    val drugSelected: LiveData<Drug>
        get() = mDrugSelected

    // Current Injection
    var currentInjection: Injection = Injection()
        /**
         * Only this class can replace the injection, but callers can still change its fields
         * through the reference.
         */
        private set

    // Market CountryCode
    private val countryCode: String = applicationRepository.getApplication()!!.countryCode
                                        ?: throw MarketNotDefinedException("Market Not Defined")

    // EasylogA current
    val easylogA: Easylog? = easylogRepository.getEasylogOnSlot(EasylogSlot.A)

    // EasylogB current
    val easylogB: Easylog? = easylogRepository.getEasylogOnSlot(EasylogSlot.B)


    /**
     * The list is sorted by pen model name, then drug name, and grouping keeps that order. With
     * pen models "A" and "B", this returns the first-named drug of "A". An empty drug list throws
     * NoSuchElementException, and a drug without a pen model fails the !! checks.
     */
    private fun getDefaultDrugSelected(): Drug {
        // Retrieve Drugs and PenModels
        val penModels = penModelRepository.getPenModels()
        val drugs = drugRepository.getDrugs(penModels, countryCode)

        // Sort the drugs by penModel and drug name, then group them by penModel
        val groupDrugs =
            drugs.sortedWith(compareBy({ it.penModel!!.name }, { it.name }))
                .groupBy { it.penModel!! }

        // Return the first of the first penModel
        return groupDrugs.entries.first().value.first()
    }

    /**
     * Get the default drug that will appear at first in the drug fragment.
     *
     * If one or two easylogs are paired, then default drug shown is the drug of one of them.
     * Else the default drug is the first by pen model in alphabetical order, and then the first by name in alphabetical order.
     *
     * @return the default drug shown
     */
    private fun getDefaultDrugSelectedId(): String? {
        // If Easylog A is paired, get its drug.
        // Else if Easylog B is paired, get its drug.
        // Else get the first by pen model and then by name in alphabetical order.

        return if (easylogA != null) {
            // If Easylog A is paired, get its drug
            // A paired Easylog is expected to have a drug, and a null drug throws. Slot A wins
            // when both slots are paired.
            easylogA.drug!!.drugPk
        }
        else if (easylogB != null) {
            // Else if Easylog B is paired, get its drug
            easylogB.drug!!.drugPk
        }
        else {
            // Else get the ids of first by pen model and then by name in alphabetical order.
            getDefaultDrugSelected().drugPk
        }
    }

    /**
     * Initialize the drug selected and current injection to default values.
     * @param currentTime indicates what is the current date.
     */
    fun initDrugAndInjection(currentTime: Date) {
        // Get the drug associated to the defaut drug id
        val drug : Drug = drugRepository.getDrugById(getDefaultDrugSelectedId()!!, countryCode) ?: throw EntityNotFoundException("Drug not found")
        // Set the private live data value to this drug
        mDrugSelected.value = drug

        // Get the pen model associated to this drug
        val penModel : PenModel = drug.penModel!!
        // Initialize the class property currentInjection with default values
        currentInjection = Injection(
            0L,
            "CREATED",
            "CREATED",
            0,
            currentTime,
            0L,
            1L,
            drug,
            true,
            penModel = penModel
        )
        // Priming is cleared after construction, so a new injection never starts as priming,
        // whatever the constructor defaults are.
        currentInjection.isPriming = false
    }

    /**
     * Updates the drug currently proposed with the user with the drugId passed as parameter and updates currentInjection
     * @param drugId indicates which drug has been selected
     */
    fun updateCurrentInjectionDrug(drugId: String?) {
        // A null id leaves both the selected drug and the current injection unchanged.
        if (drugId != null) {
            // Get the drug associated with the drugId and updates mDrugSelected live data with this value
            val drug : Drug = drugRepository.getDrugById(drugId, countryCode) ?: throw EntityNotFoundException("Drug not found")
            // Setting the value directly requires this to run on the main thread, as in
            // initDrugAndInjection.
            mDrugSelected.value = drug
            // Get the current injection being prepared to change the value of the injection drug associated :
            currentInjection.drug = drug
        }
    }

    /**
     * Increase the selected dose. If this is the first time set, the incrementDose logic is different.
     */
    fun incrementDose() {
        // The first press sets the minimum increment instead of incrementing. Every press marks
        // the injection complete and its increment reliable.
        if (!currentInjection.hasIncrementSet) {
            currentInjection.isComplete = true
            currentInjection.isUnreliableIncrement = false
            currentInjection.hasIncrementSet = true
            currentInjection.setMinimumIncrement()
        } else {
            currentInjection.incrementDose()
            currentInjection.isComplete = true
            currentInjection.isUnreliableIncrement = false
            currentInjection.hasIncrementSet = true
        }
    }

    /**
     * Decrease the selected dose. Decreasing from a single increment clears hasIncrementSet.
     */
    fun decrementDose() {
        if(currentInjection.hasIncrementSet) {
            // Going down from exactly one increment clears hasIncrementSet, so the next press sets
            // the minimum again. With no increment set, or a count below 1, nothing changes.
            if (currentInjection.incrementsSet==1L) {
                currentInjection.hasIncrementSet = false
                currentInjection.decrementDose()
                currentInjection.isComplete = true
                currentInjection.isUnreliableIncrement = false
            }
            else if (currentInjection.incrementsSet>1L) {
                currentInjection.decrementDose()
                currentInjection.isComplete = true
                currentInjection.isUnreliableIncrement = false
                currentInjection.hasIncrementSet = true
            }
        }
    }

    /**
     * Updates date time of the injection currently added
     * @param selectedDate indicates what is the selected date
     */
    fun updateInjectionDateTime(selectedDate: Date) {
        // The date must stay non-null, because save() fails on a null date.
        currentInjection.date = selectedDate
    }

    /**
     * Adds the injection currently prepared through the injection repository
     */
    fun save() {
        // A null date or a null drug throws before anything is added.
        val addedInjection = injectionRepository.addInjection(
            currentInjection.duid,
            currentInjection.easylogRegistrationId,
            currentInjection.easylogUniqueId,
            currentInjection.mountingId,
            currentInjection.date!!,
            currentInjection.dateSecondRank,
            currentInjection.incrementsSet,
            currentInjection.drug!!.drugPk,
            currentInjection.isComplete,
            currentInjection.isPriming,
            currentInjection.hasIncrementSet,
            currentInjection.isUnreliableIncrement
        )
        // The stored injection returned by the repository replaces the draft, so later edits act
        // on it. A null result throws, and the draft is kept.
        currentInjection = addedInjection!!
    }
}
