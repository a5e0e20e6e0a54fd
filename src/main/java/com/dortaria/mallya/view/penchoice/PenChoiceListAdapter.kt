/*
 * Adapts a caller-filled list of PenChoiceItem to a RecyclerView, with two view types, layouts and
 * holders split by each item's header flag. The selection state, itemSelected, comes from
 * ItemSelectionListAdapter. This class keeps headers from being selected and marks the selected
 * entry row as activated when it binds.
 */
package com.dortaria.mallya.view.penchoice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.ItemSelectionListAdapter
import com.dortaria.mallya.view.helper.ColouredSticker

open class PenChoiceListAdapter(defaultSelectedItem : Int? = null) : ItemSelectionListAdapter(defaultSelectedItem) {

    /**
     * Callers change this list directly, so they must call a notify method afterwards. Nothing in
     * this adapter does that for them.
     */
    val data : MutableList<PenChoiceItem> = mutableListOf()

    // Headers can't be selected
    override fun selectItem(position: Int?) {
        // A null position and a header position are both ignored, so the earlier selection stays.
        // The header check indexes data, so a position outside the list throws.
        if (position != null && !isPositionHeader(position)) {
            super.selectItem(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pen_choice_drug, parent, false)
                ViewHolderItem(view)
            }
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header_group_pen_choice, parent, false)
                ViewHolderHeader(view)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType + make sure your using types correctly")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = getItem(position)
        if (holder is ViewHolderItem) {
            // Entry rows need a colour, so an item whose firstColor is null throws here.
            // secondColor may be null and is passed on as it is.
            val firstColor = item.firstColor!!
            val bitmap = ColouredSticker.generateBitMapColouredSticker(firstColor, item.secondColor)
            holder.itemTitle.text = item.name
            holder.roundedDrugColor.setImageBitmap(bitmap)
            // The row is activated only when its position equals itemSelected. After a selection
            // change, the row therefore has to be rebound to show its new state.
            holder.itemView.isActivated = position == itemSelected
        }
        else if (holder is ViewHolderHeader){
            holder.header.text = item.name
            holder.summary.text = item.summary
        }
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        // For example, data of [header, drug, drug] gives types 1, 0, 0.
        return if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    /**
     * Both helpers index data directly, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    fun isPositionHeader(position: Int) = data[position].isHeader
    fun getItem(position: Int) = data[position]

    class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemTitle : TextView = itemView.findViewById(R.id.itemTitle)
        var roundedDrugColor : ImageView = itemView.findViewById(R.id.roundedDrugColor)
    }

    class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header : TextView = itemView.findViewById(R.id.header)
        var summary : TextView = itemView.findViewById(R.id.summary)
    }

    companion object {
        /**
         * getItemViewType and onCreateViewHolder both use these values, and any other view type
         * throws.
         */
        private const val TYPE_ITEM = 0
        private const val TYPE_HEADER = 1
    }
}
