/*
 * RecyclerView decoration that sets only the bottom offset of each item and leaves the other sides
 * at zero.
 */
package com.dortaria.mallya.view.pdf

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a 16 dp gap under each page of the preview.
 */
class PdfViewerItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Converts 16 dp to pixels at the display density, so a density of 2.0 gives 32 px. toInt
        // drops any fractional pixel.
        outRect.bottom = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, parent.resources.displayMetrics
        ).toInt()
    }
}
