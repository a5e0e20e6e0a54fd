/*
 * Reserves space above each history row whose injection is the first of its day and draws a date
 * header into that space, with small gaps around every other row. getItemOffsets sets the space:
 * headerHeight dp on top for those rows, 2dp on top otherwise, 20dp on each side, and a larger
 * bottom gap for position 0. onDraw then inflates, measures and lays out a header for each such
 * visible row and draws it above the row. Both methods cast the adapter to InjectionHistoryAdapter
 * and use its dataSet and dayFirstInjections, so the cast fails with any other adapter.
 */
package com.dortaria.mallya.view.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dortaria.mallya.R

import java.text.DateFormat

class InjectionHistoryItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Header height in dp, converted with dpToPx before use: 60dp becomes 120px at density 2.0.
     */
    private val headerHeight = 2 * 30

    /**
     * Long date style in the default locale, reused for every header drawn.
     */
    private val dateFormatter: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        val childCount = parent.childCount
        val adapter = parent.adapter as InjectionHistoryAdapter

        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // The height is unspecified, so the header's own requested height decides its size.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val childAdapterPosition = parent.getChildAdapterPosition(child)
            // Views being removed can report NO_POSITION (-1), which would be an invalid index
            // into dataSet.
            if (childAdapterPosition == RecyclerView.NO_POSITION) continue

            val injection = adapter.dataSet[childAdapterPosition]
            if (adapter.dayFirstInjections.contains(injection.injectionPk)) {
                canvas.save()

                // A new header view is inflated for each header row on every draw pass.
                val header = LayoutInflater.from(parent.context).inflate(R.layout.injection_history_header, parent, false)
                val headerDateTextView = header.findViewById<TextView>(R.id.headerDateTextView)
                headerDateTextView.text = dateFormatter.format(injection.date!!)

                val headerWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width)
                // With an unspecified parent spec and a fixed child size, getChildMeasureSpec
                // returns EXACTLY that size, so the header is measured at exactly headerHeight dp.
                val headerHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, parent.context.dpToPx(headerHeight))
                header.measure(headerWidthSpec, headerHeightSpec)
                // The header is laid out at the origin, and the canvas translation below positions
                // it.
                header.layout(0, 0, header.measuredWidth, header.measuredHeight)

                // The header's top is placed one date-text height above the row's top, so a row at
                // y=200 with 40px text gets its header drawn from y=160.
                canvas.translate(0f, (child.top - headerDateTextView.height).toFloat())
                header.draw(canvas)
                // Restoring undoes the translation so the next header starts from the original
                // canvas origin.
                canvas.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter as InjectionHistoryAdapter
        val childAdapterPosition = parent.getChildAdapterPosition(view)
        if (childAdapterPosition != RecyclerView.NO_POSITION) {
            val injection = adapter.dataSet[childAdapterPosition]

            val space = parent.context.dpToPx(2)

            val horizontalSpace = parent.context.dpToPx(20)

            // 40dp bottom margin for the first item
            val bottom = if (childAdapterPosition == 0) parent.context.dpToPx(40) else space
            val top = space

            if (adapter.dayFirstInjections.contains(injection.injectionPk)) {
                // The tall top offset leaves room for the header that onDraw draws.
                outRect.top = parent.context.dpToPx(headerHeight)
            } else {
                outRect.top = top
            }

            outRect.right = horizontalSpace
            outRect.bottom = bottom
            outRect.left = horizontalSpace
        }
    }

    /**
     * Converts dp to pixels for the current density, truncating the result: 2dp at density 2.625
     * gives 5.25, which becomes 5.
     */
    private fun Context.dpToPx(dpp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpp.toFloat(), resources.displayMetrics).toInt()
    }
}
