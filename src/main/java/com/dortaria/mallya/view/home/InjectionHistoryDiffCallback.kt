package com.dortaria.mallya.view.home

import androidx.recyclerview.widget.DiffUtil
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.LogUtils

/**
 * Compares two injection lists (before and after adding data)
 */
class InjectionHistoryDiffCallback(
    private val oldList: List<Injection>,
    private val newList: List<Injection>
) : DiffUtil.Callback() {
    // returns whether two item objects represent the same item.
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldInjection = oldList[oldItemPosition]
        val newInjection = newList[newItemPosition]
        // Identity is the injectionPk, so an entry with the same pk whose fields changed counts as
        // the same item.
        return oldInjection.injectionPk == newInjection.injectionPk
    }

    // returns the size of the previous list.
    override fun getOldListSize(): Int {
        LogUtils.d("MALLYA", "DiffUtil old list size: ${oldList.size}")
        return oldList.size
    }

    // returns the size of the new list.
    override fun getNewListSize(): Int {
        LogUtils.d("MALLYA", "DiffUtil new list size: ${newList.size}")
        return newList.size
    }

    // indicates whether two item objects have the same data.
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Uses Injection equality to decide whether the bound row needs rebinding.
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
