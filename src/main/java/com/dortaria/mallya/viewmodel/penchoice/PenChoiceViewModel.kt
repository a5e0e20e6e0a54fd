/*
 * Builds the pen choice list, in which each pen model header is followed by its drugs, for one
 * easylog, two easylogs, one pen model or all pen models, filtered by the application's country
 * code. Every load goes through loadDrug, which posts the list to penChoiceItem. Positions in that
 * list are then used to look up, preselect and save a drug. Saving needs an easylog loaded through
 * loadDrugWithEasylogId and a delivered list.
 */
package com.dortaria.mallya.viewmodel.penchoice

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EasylogNotLoadedException
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IPenModelRepository
import com.dortaria.mallya.view.penchoice.PenChoiceItem

class PenChoiceViewModel(
    private val drugRepository: IDrugRepository,
    private val penModelRepository: IPenModelRepository,
    private val easylogRepository: IEasylogRepository,
    private val applicationRepository: IApplicationRepository,
    private val application: Application
) : ViewModel() {

    private var mEasylog: Easylog? = null
    private val mPenChoiceItem: MutableLiveData<List<PenChoiceItem>> = MutableLiveData()
    val penChoiceItem: LiveData<List<PenChoiceItem>>
        get() = mPenChoiceItem
    private var countryCode: String

    init {
        // Creating the model throws MarketNotDefinedException when the stored application has no
        // country code, and every drug query depends on that code.
        countryCode = applicationRepository.getApplication()!!.countryCode ?: throw MarketNotDefinedException("Market Not Defined")
    }

    private fun loadDrug(penModelList: List<PenModel>) {
        val sortedListDrug = drugRepository
            .getDrugs(penModelList, countryCode)
            .sortedWith(compareBy({ it.penModel!!.name }, { it.name }))
        val groupedByPenModelId = sortedListDrug
            .groupBy { it.penModel!! }
        val drugListAdapter = generateDrugListAdapterSorted(groupedByPenModelId)
        mPenChoiceItem.postValue(drugListAdapter)
    }

    private fun generateDrugListAdapterSorted(groupedListDrug: Map<PenModel, List<Drug>>): List<PenChoiceItem> {
        val list = ArrayList<PenChoiceItem>()
        groupedListDrug.forEach { l ->
            list.add(PenChoiceItem(l.key.name, l.key.registeredSummary?.let { application.getString(it) } ?: ""))
            l.value.forEach { drug ->
                list.add(PenChoiceItem(drug))
            }
        }
        return list
    }

    @Throws(EasylogNotLoadedException::class)
    private fun checkEasylogIsLoaded() {
        // Both the easylog and a delivered list are required. Because loadDrug posts the list,
        // value can still be null or hold the previous list right after a load.
        if (mEasylog == null || mPenChoiceItem.value == null) {
            throw EasylogNotLoadedException()
        }
    }

    fun loadDrugWithEasylogId(easylogId: String) {
        val easylog = easylogRepository.getEasylog(easylogId)
            ?: throw EntityNotFoundException("Easylog not found")
        // Kept so that save can update this easylog and getSelectedDrugPosition can default to its
        // drug.
        mEasylog = easylog
        loadDrug(listOf(easylog.penModel!!))
    }

    fun loadAllDrugs() {
        loadDrug(penModelRepository.getPenModels())
    }

    fun loadDrugByPenModelId(penModelKey: String) {
        loadDrug(listOf(penModelRepository.getPenModelByKey(penModelKey)))
    }

    fun loadDrugsWithTwoEasylogId(easylogIdA: String, easylogIdB: String) {
        val easylogA = easylogRepository.getEasylog(easylogIdA)
            ?: throw EntityNotFoundException("Easylog A not found.")
        val easylogB = easylogRepository.getEasylog(easylogIdB)
            ?: throw EntityNotFoundException("Easylog B not found.")
        val listPenModel =
            if (easylogA.penModel != easylogB.penModel)
                arrayOf(easylogA.penModel!!, easylogB.penModel!!).asList()
            else
                listOf(easylogA.penModel!!)
        loadDrug(listPenModel)
    }

    fun getDrugById(idDrug: String): Drug? {
        return drugRepository.getDrugById(idDrug, countryCode)
    }

    fun getSelectedDrugPosition(drugToSelect: Drug? = null): Int? {
        var drugSelected: Int? = null
        (drugToSelect ?: mEasylog?.drug)?.let { drug ->
            mPenChoiceItem.value!!.forEachIndexed { index, item ->
                if (!(item.isHeader) && item.drug!!.drugPk == drug.drugPk)
                    drugSelected = index
            }
        }
        return drugSelected
    }

    @Throws(EasylogNotLoadedException::class)
    fun save(position: Int) {
        checkEasylogIsLoaded()
        // Only a position that yields a drug updates both the in-memory easylog and the
        // repository. Any other position changes nothing.
        getDrugByPosition(position)?.let { drug ->
            mEasylog!!.drug = drug
            easylogRepository.updateEasylogDrug(mEasylog!!.uniqueId, drug.drugPk!!)
        }
    }

    fun getDrugByPosition(position: Int): Drug? {
        // Out-of-range positions return null instead of throwing, but the list itself must already
        // be loaded.
        return if (position >= 0 && position < penChoiceItem.value!!.size) {
            penChoiceItem.value?.get(position)?.drug
        } else null
    }
}
