/*
 * Records that the quick start should be skipped at later launches, and picks a place for a new
 * easylog by asking the easylog repository about slot A before slot B. A slot counts as free when
 * the repository returns null for it.
 */
package com.dortaria.mallya.viewmodel.quickstart

import androidx.lifecycle.ViewModel

import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.utils.EasylogSlot

class QuickStartActivityViewModel(
        private val applicationRepository: IApplicationRepository,
        private val easylogRepository: IEasylogRepository
): ViewModel()
{
    fun setQuickStartSkipedForFutureLaunch()
    {
        applicationRepository.setIsQuickStartAtLaunch(false)
    }

    private fun isSlotFree(easylogSlot: EasylogSlot): Boolean {
        return easylogRepository.getEasylogOnSlot(easylogSlot) == null
    }

    /**
     * Returns the first free slot, or null if no slot is free.
     */
    fun getFirstFreeSlot(): EasylogSlot?
    {
        // When both slots are free, A is returned, and no slot other than A or B is ever returned.
        return if(isSlotFree(EasylogSlot.A))
        {
            EasylogSlot.A
        } else if(isSlotFree(EasylogSlot.B)){
            EasylogSlot.B
        } else {
            null
        }
    }
}
