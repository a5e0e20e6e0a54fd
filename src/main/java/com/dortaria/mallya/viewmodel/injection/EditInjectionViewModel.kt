/*
 * Backs an edit screen for one stored injection: it loads the record by key, lets the user change
 * its drug, dose increments and priming flag, and writes the result back through the injection
 * repository. Every edit mutates the shared currentInjection and posts true to saveIsEnabled. save
 * writes only when that flag currently holds true, while deleteInjection writes without checking
 * it. initDrugAndInjection has to run before the edits so they apply to the loaded record rather
 * than to a blank Injection.
 */
package com.dortaria.mallya.viewmodel.injection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IInjectionBackupRepository
import com.dortaria.mallya.repository.IInjectionRepository

import java.util.Date
import java.util.TimeZone

class EditInjectionViewModel(
        private val drugRepository: IDrugRepository,
        private val injectionRepository: IInjectionRepository,
        private val injectionBackupRepository: IInjectionBackupRepository,
        private val applicationRepository: IApplicationRepository
) : ViewModel() {

    /**
     * Resolved once at construction. The application record must exist, since the !! throws
     * otherwise. A missing country code, the value MarketSelectionViewModel stores through
     * updateCountryCode, raises MarketNotDefinedException, so this view model cannot be built
     * before that is set.
     */
    private val countryCode: String =
            applicationRepository.getApplication()!!.countryCode
                    ?: throw MarketNotDefinedException("Market Not Defined")


    /**
     * Starts as a blank Injection and is replaced only by initDrugAndInjection. All edit methods
     * mutate this object in place.
     */
    var currentInjection = Injection()
        private set

    private val mDrugSelected = MutableLiveData<Drug>()
    val drugSelected : LiveData<Drug> = mDrugSelected

    private val mSaveIsEnabled = MutableLiveData<Boolean>()
    val saveIsEnabled : LiveData<Boolean> = mSaveIsEnabled

    private val mInjectionDate = MutableLiveData<Date>()
    val injectionDate : LiveData<Date> = mInjectionDate

    /**
     * A null key changes nothing, including saveIsEnabled, which then stays unset until an edit. A
     * non-null key must match a stored injection, as the !! throws otherwise.
     */
    fun initDrugAndInjection(injectionKey: String?) {
        injectionKey?.let {
            // Loading resets the save flag to false so an unedited record is not written by save.
            mSaveIsEnabled.postValue(false)
            currentInjection = injectionRepository.getInjection(injectionKey)!!
            // The backup is taken of the injection as stored, before any edit; it is written with
            // the first save or delete.
            checkFirstInjectionBackupIsPresent()
            // These use setValue rather than postValue, so this method must be called on the main
            // thread.
            mInjectionDate.value = currentInjection.date
            mDrugSelected.value = currentInjection.drug
        }
    }

    /**
     * A null id is ignored. An id with no drug for the current country code throws
     * EntityNotFoundException before either the LiveData or the injection is touched, so the two
     * stay in step.
     */
    fun updateCurrentInjectionDrug(drugId: String?) {
        drugId?.let {
            val drug = drugRepository.getDrugById(drugId, countryCode) ?: throw EntityNotFoundException("Drug not found.")
            mDrugSelected.value = drug
            currentInjection.drug = drug
            mSaveIsEnabled.postValue(true)
        }
    }

    /**
     * The first press on an injection with no increments set calls setMinimumIncrement instead of
     * incrementDose, and later presses step the dose. Either path leaves the injection flagged
     * complete, not unreliable, and with increments set.
     */
    fun incrementDose() {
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
        mSaveIsEnabled.postValue(true)
    }

    /**
     * Changes the injection only when increments are set. With incrementsSet 1, hasIncrementSet is
     * cleared and the dose decremented, so the next incrementDose takes the setMinimumIncrement
     * path again. With 3, it steps down and the flag stays true. A count of 0 or below changes
     * nothing, yet saveIsEnabled is still posted true.
     */
    fun decrementDose() {
        if (currentInjection.hasIncrementSet) {
            if (currentInjection.incrementsSet == 1L) {
                currentInjection.hasIncrementSet = false
                currentInjection.decrementDose()
                currentInjection.isComplete = true
                currentInjection.isUnreliableIncrement = false
            } else if (currentInjection.incrementsSet > 1L) {
                currentInjection.decrementDose()
                currentInjection.isComplete = true
                currentInjection.isUnreliableIncrement = false
                currentInjection.hasIncrementSet = true
            }
        }
        mSaveIsEnabled.postValue(true)
    }

    fun updatePrimingState(primingState: Boolean) {
        currentInjection.isPriming = primingState
        mSaveIsEnabled.postValue(true)
    }

    /**
     * Reads the flag's current value, so a postValue(true) not yet delivered to the main thread is
     * not seen. A null value counts as disabled.
     */
    fun save() {
        if (mSaveIsEnabled.value != null && mSaveIsEnabled.value!!) {
            // The backup was made at load only when none exists for this injectionPk, so later
            // saves never add another.
            val updateDate = Date()
            // Stamps the update time using the device's default time zone before the repository
            // write.
            currentInjection.setUpdatedAt(updateDate, TimeZone.getDefault())
            injectionRepository.updateInjection(currentInjection)
        }
    }

    /**
     * Skips the saveIsEnabled check, so a deletion is written even with no other edit. The record
     * goes through updateInjection after setDeleted, not through a separate removal call.
     */
    fun deleteInjection() {
        currentInjection.setDeleted()
        injectionRepository.updateInjection(currentInjection)
    }

    /**
     * backup() is called only when injectionBackupRepository has no backup for this injectionPk,
     * so reloading the same injection adds none.
     */
    private fun checkFirstInjectionBackupIsPresent() {
        // Check first injection backup is present
        if (!injectionBackupRepository.injectionBackupExist(currentInjection.injectionPk)) {
            currentInjection.backup()
        }
    }
}
