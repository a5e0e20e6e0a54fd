/*
 * Shows market rows with their name and flag and highlights the selected row. The activity fills
 * the public data list and refreshes it. Selection is held by the base adapter and reported back
 * through the callback. Rows read the base class's selected position when bound, so a row looks
 * activated only while its position is the selected one.
 */
package com.dortaria.mallya.view.marketselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.ItemSelectionListAdapter

class MarketSelectionListAdapter(
    private val onItemTouch: () -> Unit
) : ItemSelectionListAdapter(null) {

    /**
     * The activity clears and refills this list. Its order sets the positions used for selection
     * and saving.
     */
    val data = mutableListOf<MarketItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        return ViewHolderItem(inflater.inflate(R.layout.item_market_selection, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is ViewHolderItem) {
            holder.itemTitle.text = item.name
            holder.flagImage.setImageDrawable(item.flag)
            // Activated state drives the selected look, so every row rebound after a selection
            // change shows the current choice.
            holder.itemView.setActivated(position == itemSelected)
        }
    }

    override fun getItemCount(): Int { return data.size }

    fun getItem(position: Int) = data[position]

    /**
     * A null position is ignored, so the callback only fires after a real selection.
     */
    override fun selectItem(position: Int?) {
        position?.let {
            super.selectItem(position)
            onItemTouch()
        }
    }

    class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var flagImage: ImageView = itemView.findViewById(R.id.flagImage)
    }
}
