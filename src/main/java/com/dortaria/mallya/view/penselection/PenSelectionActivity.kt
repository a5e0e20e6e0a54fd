/*
 * Shows the list of pen choices for one device and sends the user onward based on which screen
 * opened it. The intent must carry a deviceId string and may carry a selectionSourceActivity code,
 * which defaults to Unknown. That code decides whether the forget button shows, what back does,
 * and whether the confirmation screen is started for a result. The view model supplies the
 * instruction text and the list items through observers registered before load is called. Touching
 * an item goes through PenSelectionListAdapter to onListItemTouch.
 */
package com.dortaria.mallya.view.penselection

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dortaria.mallya.R
import com.dortaria.mallya.utils.RequestCodes
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.penchoice.PenChoiceItem
import com.dortaria.mallya.view.penchoice.PenChoiceListAdapter
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.penselection.PenSelectionViewModel

class PenSelectionActivity : DortariaActivity<PenSelectionViewModel>() {
    /**
     * Created in onCreate as a PenSelectionListAdapter so touches reach onListItemTouch; its data
     * list is replaced whenever penChoices emits.
     */
    private lateinit var listAdapter: PenChoiceListAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pen_selection)

        this.appBarTitle = getString(R.string.penSelection_selection_barTitle)

        // The !! makes a missing deviceId extra crash here rather than later in load.
        val deviceId = this.intent.getStringExtra("deviceId")!!
        val selectionSourceActivity = this.intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)

        this.listAdapter = PenSelectionListAdapter { item -> this.onListItemTouch(item) }
        // From DeviceDetail or MountingChangePopup the forget button is hidden, so
        // onForgetButtonTouch can only run for Quickstart, Navigation or Unknown sources.
        if (selectionSourceActivity == SelectionSourceActivity.DeviceDetail.value ||
                selectionSourceActivity == SelectionSourceActivity.MountingChangePopup.value) {
            // Hide cancel button and change back button title
            findViewById<Button>(R.id.forgetButton).visibility = View.GONE

            if (selectionSourceActivity == SelectionSourceActivity.DeviceDetail.value) {
                // Only DeviceDetail changes the back title; MountingChangePopup keeps the default.
                this.appBarBackTitle = getString(R.string.common_back)
            }
        } else {
            // Show cancel button
            findViewById<Button>(R.id.forgetButton).visibility = View.VISIBLE

            findViewById<Button>(R.id.forgetButton).run {
                val cancelText = getString(R.string.penSelection_selection_forget)
                val cancelUnderlinedText = SpannableString(cancelText)
                val stringUnderline = UnderlineSpan()
                // The span runs from index 0 to the full length, so the whole label is underlined.
                cancelUnderlinedText.setSpan(stringUnderline, 0, cancelText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = cancelUnderlinedText

                this.setSafeClickListener { view ->
                    this@PenSelectionActivity.onForgetButtonTouch(view)
                }
            }
        }

        // Runs after appBarTitle and, for DeviceDetail, appBarBackTitle have been assigned above.
        this.setUpAppBar()

        findViewById<RecyclerView>(R.id.penSelectionListView).run {

            this.setHasFixedSize(true)

            // use a linear layout manager
            this.layoutManager = LinearLayoutManager(this.context)

            // With no item animator, the full-list refresh in the penChoices observer redraws
            // without change animations.
            this.itemAnimator = null

            this.adapter = this@PenSelectionActivity.listAdapter
        }

        // Bind viewModel data to UI
        viewModel.easylog.observe(this) { easylog ->
            findViewById<TextView>(R.id.instructionLabel).text =
                    this.getString(
                            R.string.penSelection_selection_instruction,
                            easylog.penModel!!.name)
        }

        // Each emission clears and refills the adapter's list, then notifies a full data change
        // rather than per-item updates.
        viewModel.penChoices.observe(this) { penChoiceItems ->
            // replace items
            this.listAdapter.data.clear()
            this.listAdapter.data.addAll(penChoiceItems)
            this.listAdapter.notifyDataSetChanged()
        }

        // Called after both observers are registered, so the data it loads reaches the UI.
        viewModel.load(deviceId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the MountingChangePopup path starts PenConfirmationActivity for this code. Its
        // result code is passed on and this screen closes, so the caller sees the same result.
        if (requestCode == RequestCodes.MountingEventRequest.code) {
            this.setResult(resultCode)
            this.finish()
        }

    }

    override fun onBackPressed() {
        // Don't let users simply backout on this flow
        val selectionSourceActivity = this.intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)

        // From Navigation or Quickstart, back only shows an alert whose OK button does nothing, so
        // the screen stays open. Every other source finishes with RESULT_CANCELED.
        if (selectionSourceActivity == SelectionSourceActivity.Navigation.value ||
                selectionSourceActivity == SelectionSourceActivity.Quickstart.value) {
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)

            builder.setTitle(getString(R.string.penSelection_selection_alert_title))
            builder.setMessage(getString(R.string.penSelection_selection_alert_message))

            // Add the buttons.
            builder.setPositiveButton(this.getString(R.string.common_ok)) { _, _ ->
                // User continues
            }

            // Create the AlertDialog.
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            this.setResult(RESULT_CANCELED)
            super.onBackPressed()
        }
    }

    //** onListItemTouch **//
    @Suppress("UNUSED_PARAMETER")
    private fun onListItemTouch(item: PenChoiceItem) {
        val deviceId = this.intent.getStringExtra("deviceId")
        val selectionSourceActivity = this.intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)

        val intent = Intent(applicationContext, PenConfirmationActivity::class.java).apply {
            this.putExtra("deviceId", deviceId)
            // Crashes if the touched item has no drug.
            this.putExtra("drugId", item.drug!!.drugPk)
            this.putExtra("selectionSourceActivity", selectionSourceActivity)
        }

        // Only MountingChangePopup waits for a result, which onActivityResult forwards; other
        // sources just start the confirmation screen.
        if (selectionSourceActivity == SelectionSourceActivity.MountingChangePopup.value) {
            this.startActivityForResult(intent, RequestCodes.MountingEventRequest.code)
        } else {
            this.startActivity(intent)
        }
    }

    //** onForgetButtonTouch **//
    @Suppress("UNUSED_PARAMETER")
    private fun onForgetButtonTouch(view: View) {
        // Clean up mount and go home
        this.viewModel.forgetEasylog()

        val selectionSourceActivity = this.intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)
        // From Navigation, NavigationActivity is started with CLEAR_TOP and a scene transition.
        // From Quickstart or Unknown, the app returns home on the home tab through
        // returnHomeWithNoHistory.
        if (selectionSourceActivity == SelectionSourceActivity.Navigation.value) {
            val fromLeftToRightAnimation = ActivityOptions.makeSceneTransitionAnimation(this@PenSelectionActivity).toBundle()
            val navigationActivity = Intent(applicationContext, NavigationActivity::class.java)
            navigationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this@PenSelectionActivity.startActivity(navigationActivity, fromLeftToRightAnimation)
        } else {
            this.returnHomeWithNoHistory(NavigationActivity.TabState.HOME_TAB_STATE.id)
        }
    }
}
