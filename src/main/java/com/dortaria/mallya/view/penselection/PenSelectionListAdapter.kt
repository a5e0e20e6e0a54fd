/*
 * Narrows PenChoiceListAdapter so a touch on a non-header row hands that row's item to the
 * supplied callback.
 */
package com.dortaria.mallya.view.penselection

import com.dortaria.mallya.view.penchoice.PenChoiceItem
import com.dortaria.mallya.view.penchoice.PenChoiceListAdapter

class PenSelectionListAdapter(private val onItemTouch: (item: PenChoiceItem) -> Unit) : PenChoiceListAdapter(null) {
    override fun selectItem(position: Int?) {
        // Null positions and headers are ignored.
        if (position != null && !this.isPositionHeader(position)) {
            // Handle touch like normal
            this.onItemTouch(super.getItem(position))
        }
    }
}
