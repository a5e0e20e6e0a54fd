package com.dortaria.mallya.viewmodel.device

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.utils.EasylogSlot

/**
 * ViewModel class for the paired devices screen.
 *
 * @property easylogRepository A repository used to get and save data related to Easylog.
 */
class DeviceViewModel(private val easylogRepository: IEasylogRepository) : ViewModel() {

    // Current list of paired Easylogs
    private val mEasylogList = MutableLiveData<List<Easylog>>()

    /**
     * List of paired Easylogs
     */
    val easylogList: LiveData<List<Easylog>>
        get() = mEasylogList

    // Visibility of PairButton. The limit of paired Easylog is in easylogMaxFragmentDetail
    private val mPairButtonIsVisible = MutableLiveData<Boolean>()

    /**
     * Visibility of PairButton. The limit of paired Easylog is in easylogMaxFragmentDetail
     */
    val pairButtonIsVisible: LiveData<Boolean>
        get() = mPairButtonIsVisible

    /**
     * Number of paired Easylog must be lower than easylogMaxFragmentDetail
     */
    private val easylogMaxFragmentDetail = 2

    /**
     * Load the list of paired Easylog and update LiveData easylogList, pairButtonIsVisible.
     */
    fun loadEasylogList() {
        // Values are posted rather than set, so this may run off the main thread, and observers
        // get both values later on the main thread.
        val easylogList = easylogRepository.getAllEasylog()
        mEasylogList.postValue(easylogList)
        // With a limit of 2, the button shows for zero or one paired Easylogs and is hidden once
        // two are paired.
        mPairButtonIsVisible.postValue(easylogList.size < easylogMaxFragmentDetail)
    }

    /**
     * Returns true if no Easylog is pairing on slot given
     *
     * @param easylogSlot Slot to search a paired Easylog
     * @return True if no Easylog, else false
     */
    private fun isSlotFree(easylogSlot: EasylogSlot): Boolean {
        val easylog = easylogRepository.getEasylogOnSlot(easylogSlot)
        return easylog == null
    }

    /**
     * Returns first slot free into EasylogSlot, null if each is busy
     *
     * @return First free EasylogSlot found. Null if no slot free
     */
    fun getFirstFreeSlot(): EasylogSlot? {
        return when {
            // Slot A is always checked first, so B is returned only when A is taken, and each
            // check is a separate repository query.
            isSlotFree(EasylogSlot.A) -> EasylogSlot.A
            isSlotFree(EasylogSlot.B) -> EasylogSlot.B
            else -> null
        }
    }

}
