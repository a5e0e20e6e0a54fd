/*
 * Shows the final summary of a pen selection for one device: its pen brand, drug name and coloured
 * sticker, loaded from the device's Easylog. The "selectionSourceActivity" extra picks the app bar
 * title and the summary label. It also picks how the screen is left. The validate button and the
 * back press both go through closeSelectionActivity, so every exit follows the same
 * source-specific route.
 */
package com.dortaria.mallya.view.penselection

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.penselection.PenConfirmationSummaryViewModel

class PenConfirmationSummaryActivity : DortariaActivity<PenConfirmationSummaryViewModel>() {

  // region - Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pen_confirmation_summary)

    val selectionSourceActivity = intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)

    // DeviceDetail and MountingChangePopup get the "already paired" wording. Navigation, Unknown
    // (also the default when the extra is absent) and any other value get the plain summary title.
    if ((selectionSourceActivity == SelectionSourceActivity.DeviceDetail.value) || (selectionSourceActivity == SelectionSourceActivity.MountingChangePopup.value)) {
      appBarTitle = getString(R.string.penSelection_selection_barTitle)

      findViewById<TextView>(R.id.summaryLabel).setText(getString(R.string.penSelection_summary_alreadyPairedTitle))
    } else {
      appBarTitle = getString(R.string.penSelection_summary_barTitle)

      findViewById<TextView>(R.id.summaryLabel).setText(getString(R.string.penSelection_summary_title))
    }
    setUpAppBar()

    // MARK: Retrieve info

    val deviceId = intent.getStringExtra("deviceId")!!

    // MARK: Set up UI

    findViewById<Button>(R.id.validateButton).setSafeClickListener {
      closeSelectionActivity()
    }

    // MARK: Listen to Data

    viewModel.easylog.observe(this, ::displayDetails)

    // MARK: Load Data

    viewModel.load(deviceId)
  }

  // endregion

  // region - Update UI

  private fun displayDetails(easylog: Easylog) {
    // The Easylog must carry both a pen model and a drug; if either is null, `!!` throws here.
    findViewById<TextView>(R.id.brandTextView).text = easylog.penModel!!.brand
    findViewById<TextView>(R.id.nameTextView).text = easylog.drug!!.name
    findViewById<ImageView>(R.id.bubbleView).setImageBitmap(
      ColouredSticker.generateBitMapColouredSticker(easylog.drug!!.colorInt, easylog.drug!!.secondaryColorInt)
    )
  }

  // endregion

  // region - Interactions

  override fun onBackPressed() {
    // Back does not simply finish. It takes the same exit as the validate button, so the popup
    // flow still returns RESULT_OK.
    closeSelectionActivity()
  }

  // endregion

  // region - Flows

  private fun closeSelectionActivity() {
    val selectionSourceActivity = intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)

    // For DeviceDetail and Navigation, the navigation screen is brought forward with
    // FLAG_ACTIVITY_CLEAR_TOP. If it is already in the task, the activities above it are cleared.
    // This screen does not call finish itself on this path.
    if ((selectionSourceActivity == SelectionSourceActivity.DeviceDetail.value) || (selectionSourceActivity == SelectionSourceActivity.Navigation.value)) {
      val intent = Intent(applicationContext, NavigationActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
    } else if ((selectionSourceActivity == SelectionSourceActivity.MountingChangePopup.value)) {
      // RESULT_OK returns to PenConfirmationActivity, which copies it to its own caller and then
      // finishes too.
      setResult(Activity.RESULT_OK)
      finish()
    } else {
      // Any other source, including Unknown, returns to the home tab with no history kept.
      returnHomeWithNoHistory(NavigationActivity.TabState.HOME_TAB_STATE.id)
    }
  }

  // endregion
}
