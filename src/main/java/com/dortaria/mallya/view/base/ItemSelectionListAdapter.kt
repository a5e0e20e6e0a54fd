/*
 * Tracks one selected adapter position and detects taps through a raw touch listener on the
 * RecyclerView. A touch that lifts without moving more than the threshold on either axis selects
 * the child under the lift point. The press highlight goes on the row under the down event and is
 * cleared on lift or once the threshold is passed. The listener returns false on every path, so
 * the RecyclerView still scrolls.
 */
package com.dortaria.mallya.view.base

import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Adapter for recycler view with selectable items
 * Override open selectItem() to save custom selection
 */
abstract class ItemSelectionListAdapter(
    protected var itemSelected: Int? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    open fun selectItem(newItemSelected: Int?) {
        // Null or the already selected position does nothing. Otherwise both the new row and the
        // previous row are refreshed, so the old row can drop its selected look.
        if (itemSelected == newItemSelected || newItemSelected == null) return
        val lastIndex = itemSelected
        itemSelected = newItemSelected
        notifyItemChanged(newItemSelected)
        lastIndex?.let {
            notifyItemChanged(it)
        }
    }

    private var oldViewItem: View? = null
    fun getSelectedItem(): Int? = itemSelected
    private var isOnClick = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Set on attach to 20dp in pixels, for example 60px at density 3.
     */
    private var scrollThreshold = 0f

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        scrollThreshold =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                recyclerView.context.resources.displayMetrics
            )

        if (itemSelected != null) {
            recyclerView.scrollToPosition(itemSelected!!)
        }

        recyclerView.setOnTouchListener setOnTouchListener@{ _: View?, e: MotionEvent ->
            val currentView = recyclerView.findChildViewUnder(e.x, e.y)
            when (e.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    downY = e.y
                    isOnClick = true
                    currentView?.isPressed = true
                    oldViewItem = currentView
                }
                MotionEvent.ACTION_MOVE ->
                    if (isOnClick && (abs(downX - e.x) > scrollThreshold || abs(downY - e.y) > scrollThreshold)) {
                        isOnClick = false
                        oldViewItem?.isPressed = false
                        return@setOnTouchListener false
                    }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isOnClick) {
                        currentView?.let {
                            // Selects the child under the lift point, which can differ from the
                            // row pressed on down.
                            selectItem(recyclerView.getChildAdapterPosition(it))
                        }
                        oldViewItem?.isPressed = false
                    }
                }
            }
            return@setOnTouchListener false
        }
    }
}
