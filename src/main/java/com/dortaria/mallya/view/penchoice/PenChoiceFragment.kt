/*
 * Shows the pen choice items from the view model in a RecyclerView and preselects the drug whose
 * id arrives in the fragment arguments. That drug is looked up once in onActivityCreated. Every
 * later emission of penChoiceItem replaces the adapter's list and applies that preselection again.
 * getSelectedPosition reads the adapter's selection, so it needs onActivityCreated to have run
 * first, because the adapter is lateinit.
 */
package com.dortaria.mallya.view.penchoice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaFragment
import com.dortaria.mallya.viewmodel.penchoice.PenChoiceViewModel

class PenChoiceFragment : DortariaFragment<PenChoiceViewModel>() {

    private lateinit var recyclerViewPenChoiceList : RecyclerView
    private lateinit var penChoiceItemAdapter: PenChoiceListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_pen_choice, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This is null when there are no arguments or no "idDrugToSelect" key. The observer below
        // captures it and reuses it on every emission.
        val drugSelected = arguments?.getString("idDrugToSelect")
                ?.run { viewModel.getDrugById(this) } // Drug to preselect, looked up by its id

        penChoiceItemAdapter = PenChoiceListAdapter()
        recyclerViewPenChoiceList = requireView().findViewById<RecyclerView>(R.id.listViewFragment).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // With no item animator, the full-list refresh below redraws the rows without change
            // animations.
            itemAnimator = null // Remove animator
            adapter = penChoiceItemAdapter
        }

        // Each emission clears and refills the adapter's list instead of diffing it, then tries
        // the preselection again. If getSelectedDrugPosition returns null or a header position,
        // the adapter's selectItem ignores it and the current selection is kept.
        viewModel.penChoiceItem.observe(viewLifecycleOwner, Observer {items ->
            items?.apply {
                penChoiceItemAdapter.data.clear()
                penChoiceItemAdapter.data.addAll(items)
                penChoiceItemAdapter.notifyDataSetChanged()

                val localPosition = viewModel.getSelectedDrugPosition(drugSelected)
                penChoiceItemAdapter.selectItem(localPosition)
            }
        })
    }

    /**
     * Calling this before onActivityCreated throws UninitializedPropertyAccessException, because
     * penChoiceItemAdapter is lateinit.
     */
    fun getSelectedPosition() = penChoiceItemAdapter.getSelectedItem()
}
