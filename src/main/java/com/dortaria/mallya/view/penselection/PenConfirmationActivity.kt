/*
 * Shows the drug picked for a pen device and asks the user to confirm or cancel it. The deviceId
 * and drugId extras go to the view model, and its drug LiveData redraws the brand, the name and
 * the coloured sticker. Confirm tells the view model, then opens the summary screen with the
 * device and the selection source. For the mounting-change popup source, this screen waits for the
 * summary's result, passes it back and finishes.
 */
package com.dortaria.mallya.view.penselection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.utils.RequestCodes
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.penselection.PenConfirmationViewModel

class PenConfirmationActivity : DortariaActivity<PenConfirmationViewModel>() {

  // region - Lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pen_confirmation)

    appBarTitle = getString(R.string.penSelection_confirmation_barTitle)
    appBarBackTitle = getString(R.string.penSelection_confirmation_barBack)
    setUpAppBar()

    // MARK: Retrieve info

    val deviceId = intent.getStringExtra ("deviceId")!!
    // Both extras are required: if either is missing, `!!` throws before any UI is wired.
    val drugId = intent.getStringExtra ("drugId")!!

    // MARK: Set up UI

    findViewById<Button>(R.id.penSelectionConfirmButton).setSafeClickListener(this::onConfirmButtonTouch)
    findViewById<Button>(R.id.penSelectionCancelButton).setSafeClickListener(this::onCancelButtonTouch)

    // MARK: Listen to Data

    viewModel.drug.observe(this, ::displayDrug)

    // MARK: Load Data

    viewModel.load(deviceId, drugId)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Only the summary screen's result for the mounting event is handled here. Its result code is
    // passed on unchanged, so this screen's caller sees the same outcome.
    if (requestCode == RequestCodes.MountingEventRequest.code) {
      setResult(resultCode)
      finish()
    }
  }

  // endregion

  // region - Update UI

  private fun displayDrug(drug: Drug) {
    // The drug must have a pen model: if penModel is null, this throws.
    findViewById<TextView>(R.id.brandTextView).text = drug.penModel!!.brand
    findViewById<TextView>(R.id.nameTextView).text = drug.name
    findViewById<ImageView>(R.id.bubbleView).setImageBitmap(
      ColouredSticker.generateBitMapColouredSticker(drug.colorInt, drug.secondaryColorInt)
    )
  }

  // endregion

  // region - Interactions

  fun onConfirmButtonTouch(view:View) {
    viewModel.confirmSelection()

    // This reads the activity's own launching intent, before the local `intent` below shadows that
    // name.
    val deviceId = intent.getStringExtra("deviceId")
    val selectionSourceActivity = intent.getIntExtra("selectionSourceActivity", SelectionSourceActivity.Unknown.value)
    val intent = Intent(applicationContext, PenConfirmationSummaryActivity::class.java)
    intent.putExtra("deviceId", deviceId)
    intent.putExtra("selectionSourceActivity", selectionSourceActivity)
    // Only the mounting-change popup flow records the mounting event and waits for a result. Every
    // other source starts the summary without a result, so this screen stays on the back stack.
    if ((selectionSourceActivity == SelectionSourceActivity.MountingChangePopup.value)) {
      viewModel.confirmMoutingEvent()
      startActivityForResult(intent, RequestCodes.MountingEventRequest.code)

    } else {
      startActivity(intent)

    }
  }

  fun onCancelButtonTouch(view: View) {
    // No result is set here, so a caller waiting on this screen receives the default cancelled
    // result.
    finishAfterTransition()
  }

  // endregion
}
