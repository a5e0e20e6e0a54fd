/*
 * Keeps the easylog for the pen confirmation summary: it is fetched from the repository by unique
 * id and exposed read-only as LiveData.
 */
package com.dortaria.mallya.viewmodel.penselection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.repository.IEasylogRepository

class PenConfirmationSummaryViewModel(private val easylogRepository: IEasylogRepository): ViewModel() {
    private val mEasylog = MutableLiveData<Easylog>()
    
    val easylog: LiveData<Easylog>
        get() = mEasylog

    fun load(easylogUniqueId: String) {
        // A null result posts nothing, so any earlier value stays.
        easylogRepository.getEasylog(easylogUniqueId)?.run { mEasylog.postValue(this) }
    }
}
