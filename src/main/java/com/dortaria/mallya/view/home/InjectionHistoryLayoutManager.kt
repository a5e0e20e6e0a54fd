/*
 * Vertical list laid out in reverse, so adapter position zero is drawn at the bottom.
 */
package com.dortaria.mallya.view.home

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InjectionHistoryLayoutManager(context: Context) :
    LinearLayoutManager(context, RecyclerView.VERTICAL, true) {

    /**
     * Lets RecyclerView run predictive animations as items enter or leave.
     */
    override fun supportsPredictiveItemAnimations() = true
}
