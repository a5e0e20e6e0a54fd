/*
 * Lets the user pick a market from a list and confirm the choice before moving on to the next
 * screen. The view model loads the markets, and its observed list is turned into rows for the
 * adapter in the same order. Touching a row enables the confirm button. Confirming shows a dialog,
 * and validating it saves the market by its list position. The next screen depends on terms
 * acceptance, the quick start state and any unassociated device.
 */
package com.dortaria.mallya.view.marketselection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penselection.PenSelectionActivity
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.marketselection.MarketSelectionViewModel

class MarketSelectionActivity : DortariaActivity<MarketSelectionViewModel>() {

    private lateinit var listAdapter: MarketSelectionListAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_market_selection)

        // Title
        appBarTitle = getString(R.string.marketSelection_title)

        //AppBar
        setUpAppBar()

        // Button
        val confirmButton = findViewById<Button>(R.id.confirmMarketSelectionButton)
        // The button stays disabled until a row is touched, so confirming always happens after a
        // selection.
        confirmButton.setEnabled(false)
        confirmButton.setActivated(false)

        // Load market list
        viewModel.loadData()

        // List view
        listAdapter = MarketSelectionListAdapter(::onListItemTouch)

        // Item animations are turned off so that a full refresh or a change of selection redraws
        // rows at once.
        val marketSelectionList = findViewById<RecyclerView>(R.id.marketSelectionnListView)
        marketSelectionList.setHasFixedSize(true)
        marketSelectionList.layoutManager = LinearLayoutManager(marketSelectionList.context)
        marketSelectionList.itemAnimator = null
        marketSelectionList.adapter = listAdapter

        // Each new market list replaces the whole adapter content, so the adapter never mixes rows
        // from an old load with a new one.
        viewModel.markets.observe(this, Observer { marketList ->
            val data: MutableList<MarketItem> = mutableListOf()
            marketList.forEachIndexed { i, market ->
                val name = market.name
                val marketFlag = market.getMarketFlag()
                val drawable = resources.getDrawable(marketFlag, null)
                val marketItem = MarketItem(name, drawable)
                // The index always equals the current size of data, so this appends, and row i
                // matches market i in the view model's list.
                data.add(i, marketItem)
            }

            listAdapter.data.let {
                it.clear()
                it.addAll(data)
            }
            // A full refresh is used because the whole list was replaced, not single rows.
            listAdapter.notifyDataSetChanged()
        })

        // Listen to confirmButton touch
        confirmButton.setSafeClickListener(::actionOnConfirmButton)
    }

    /**
     * Called by the adapter only when a non-null position has been selected.
     */
    internal fun onListItemTouch() {
        val confirmButton = findViewById<Button>(R.id.confirmMarketSelectionButton)
        confirmButton.setEnabled(true)
        confirmButton.setActivated(true)
    }

    internal fun actionOnConfirmButton(view: View) {
        val confirmButton = findViewById<Button>(R.id.confirmMarketSelectionButton)
        // Only reacts when the view passed in is the confirm button itself.
        if (confirmButton.id == view.id) {
            // Nothing happens when no row is selected; otherwise the selected position is used as
            // an index into the adapter's rows.
            listAdapter.getSelectedItem()?.let { selectedItem ->
                val market = listAdapter.getItem(selectedItem).name

                val alertMessage = getString(R.string.marketSelection_accept_alertMessage, market)

                val alertDialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)

                alertDialogBuilder.setTitle(getString(R.string.marketSelection_accept_alertTitle))
                alertDialogBuilder.setMessage(alertMessage)
                // The position is saved as is, which only picks the right market because adapter
                // rows keep the view model's list order.
                alertDialogBuilder.setPositiveButton(
                    getString(R.string.common_validate),
                    { _, _ ->
                        viewModel.saveMarketByPosition(selectedItem)
                        redirectAfterConfirm()
                    })
                // Cancel only closes the dialog, leaving the selection and the screen as they
                // were.
                alertDialogBuilder.setNeutralButton(
                    getString(R.string.common_cancel),
                    { _, _ -> })

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
    }

    /**
     * Chooses one screen and starts it. For example, with terms accepted, quick start skipped and
     * no unassociated device found, the user goes to navigation. Without accepted terms the terms
     * screen is always shown first.
     */
    private fun redirectAfterConfirm() {
        // Check if TOS has been accepted
        val intent = if (viewModel.isTermsOfUseAreAccepted()) {
            // Check if quickstart needs to be started
            if (viewModel.isQuickstartSkip()) {
                // Check if a device has been found
                viewModel.getNotAssociatedDevice()?.let { device ->
                    // Displayed foundDevice screen
                    Intent(applicationContext, PenSelectionActivity::class.java).apply {
                        // The pen selection screen gets the device's unique id under the
                        // "deviceId" key.
                        putExtra("deviceId", device.uniqueId)
                    }
                } ?: run {
                    // Not found, display navigation
                    Intent(applicationContext, NavigationActivity::class.java)
                }
            } else {
                // Quick start
                Intent(applicationContext, MainQuickStartActivity::class.java)
            }
        } else {
            // Not accepted, display TOS
            Intent(applicationContext, TermsActivity::class.java)
        }

        // This screen finishes after starting the next one, so going back does not return to
        // market selection.
        startActivity(intent)
        finish()
    }
}
