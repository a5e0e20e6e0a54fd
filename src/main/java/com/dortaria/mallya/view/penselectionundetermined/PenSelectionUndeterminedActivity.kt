/*
 * Lets the user pick a drug for the injection whose id arrives in the "idSelectedInjection" extra.
 * onCreate sets up the app bar and list, observes viewModel.penChoices, then calls load with that
 * id. A row touch reaches onListItemTouch, which saves the drug key, returns the id as an OK
 * result and finishes.
 */
package com.dortaria.mallya.view.penselectionundetermined

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.penchoice.PenChoiceItem
import com.dortaria.mallya.view.penchoice.PenChoiceListAdapter
import com.dortaria.mallya.view.penselection.PenSelectionListAdapter
import com.dortaria.mallya.viewmodel.penselectionundetermined.PenSelectionUndeterminedViewModel

class PenSelectionUndeterminedActivity : DortariaActivity<PenSelectionUndeterminedViewModel>() {

    /**
     * Its touch callback is bound to onListItemTouch when the activity object is built, before
     * onCreate runs.
     */
    private var listAdapter: PenChoiceListAdapter = PenSelectionListAdapter(onItemTouch = this::onListItemTouch)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pen_selection_undetermined)

        appBarTitle = getString(R.string.undeterminedDrugSelection_barTitle)
        appBarBackTitle = getString(R.string.common_back)
        findViewById<TextView>(R.id.instructionLabel).text =
            getString(R.string.undeterminedDrugSelection_tip)
        setUpAppBar()

        findViewById<RecyclerView>(R.id.penSelectionListView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // Disable item animations
            itemAnimator = null
            adapter = listAdapter
        }

        viewModel.penChoices.observe(this) { choices ->
            listAdapter.apply {
                // Each emission replaces the whole list, so the adapter shows only the latest
                // value from the view model.
                this.data.clear()
                this.data.addAll(choices)
                this.notifyDataSetChanged()
            }
        }

        // The extra is required here; if it is absent the !! throws.
        viewModel.load(intent.getStringExtra("idSelectedInjection")!!)

    }

    private fun onListItemTouch(choice: PenChoiceItem) {
        val drug = choice.drug
        // Choices without a drug are ignored: nothing is saved and the screen stays open.
        if (drug != null) {
            viewModel.save(drug.drugPk!!)
            // Without the extra no result is set, yet the screen still finishes below.
            if (intent.getStringExtra("idSelectedInjection") != null) {
                Intent().apply {
                    val id = intent.getStringExtra("idSelectedInjection")!!
                    this.putExtra("idSelectedInjection", id)
                }.run {
                    setResult(Activity.RESULT_OK, this)
                }
            }
            finish()
        }
    }
}
