/*
 * Screen for editing an existing injection, built on the shared injection base activity and driven
 * by EditInjectionViewModel. onCreate loads the injection whose id arrives in the launching
 * intent, then observes the view model's LiveData to keep the drug row, date and time labels and
 * the save button in step with it. Dose buttons, the priming selector, drug picking, saving and
 * deleting all go through the view model; drug picking makes a round trip through
 * InjectionPenChoiceActivity, whose result comes back in onActivityResult.
 */
package com.dortaria.mallya.view.injection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.utils.RepeatListener
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.injection.EditInjectionViewModel
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.text.DateFormat
import java.util.Date

class EditInjectionActivity : BaseInjectionActivity<EditInjectionViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before these lookups, or findViewById finds nothing and the
        // fields stay unusable for the listeners wired below.
        setContentView(R.layout.activity_edit_injection)
        dosePickerView = findViewById(R.id.dosePickerView)
        primingSelectorView = findViewById(R.id.primingSelectorView)

        appBarBackTitle = getString(R.string.injectionDetail_BackTitle)

        appBarTitle = getString(R.string.injectionDetail_label_title)

        setUpAppBar()

        val idSelectedInjection = intent.getStringExtra("idSelectedInjection")
        // The id may be null if the extra is absent; the view model receives it as is.
        viewModel.initDrugAndInjection(idSelectedInjection)

        // The save button's enabled state mirrors saveIsEnabled exactly, whichever branch runs.
        viewModel.saveIsEnabled.observe(this, Observer { saveIsEnabled ->
            if (saveIsEnabled) {
                this.findViewById<Button>(R.id.addInjectionButton).isEnabled =
                    saveIsEnabled
            } else {
                this.findViewById<Button>(R.id.addInjectionButton).isEnabled = saveIsEnabled
            }
        })

        // A null drug posted here would throw a NullPointerException through the !!.
        viewModel.drugSelected.observe(this, Observer { currentDrug ->
            updateUiData(currentDrug!!)
        })

        viewModel.injectionDate.observe(this, Observer { currentDate ->
            displayDate(currentDate!!)
        })

        // Each dose button sends its touches to a RepeatListener, which calls the matching action
        // with the touched view.
        dosePickerView.findViewById<ImageButton>(R.id.plusButton).setOnTouchListener(
            RepeatListener(
                ::clickOnPlusAction
            )
        )
        dosePickerView.findViewById<ImageButton>(R.id.minusButton).setOnTouchListener(
            RepeatListener(
                ::clickOnMinusAction
            )
        )

        // The selector starts from the injection's current priming flag and sends later changes to
        // clickOnIsPriming.
        primingSelectorView.setClickListener(viewModel.currentInjection.isPriming, this::clickOnIsPriming)

        findViewById<ConstraintLayout>(R.id.drugSelectionRow).setSafeClickListener(
            ::onClickOnDrugSelection
        )

        findViewById<Button>(R.id.addInjectionButton).setSafeClickListener(::onClickOnEditInjectionButton)

        findViewById<ExtendedFloatingActionButton>(R.id.deleteButtonContainer).setSafeClickListener(
            ::onClickOnDeleteInjectionButton
        )
    }

    /**
     * The dose is changed in the view model first, then the label is redrawn from the updated
     * injection.
     */
    private fun clickOnMinusAction(view: View) {
        if (view.id == dosePickerView.findViewById<ImageButton>(R.id.minusButton).id) {
            viewModel.decrementDose()
            dosePickerView.updateDoseText(viewModel.currentInjection)
        }
    }

    private fun clickOnPlusAction(view: View) {
        if (view.id == dosePickerView.findViewById<ImageButton>(R.id.plusButton).id) {
            viewModel.incrementDose()
            dosePickerView.updateDoseText(viewModel.currentInjection)
        }
    }

    internal fun clickOnIsPriming(isPriming : Boolean) {
        viewModel.updatePrimingState(isPriming)
    }

    /**
     * Only a successful drug-selection result is handled; InjectionPenChoiceActivity always
     * attaches an intent when it returns RESULT_OK, so the !! holds for that path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_DRUG_SELECTION) {
            val drugId = data!!.getStringExtra("drugId")
            viewModel.updateCurrentInjectionDrug(drugId)
        }
    }

    /**
     * Runs on each drugSelected change: it shows the drug's name and a sticker built from its two
     * colours, then refreshes the dose text, since a new drug is shown alongside the injection's
     * dose.
     */
    private fun updateUiData(currentDrug: Drug) {
        findViewById<TextView>(R.id.drugTextView).text = currentDrug.name
        findViewById<ImageView>(R.id.drugShapeView).setImageBitmap(
            ColouredSticker
                .generateBitMapColouredSticker(
                    currentDrug.colorInt,
                    currentDrug.secondaryColorInt
                )
        )
        dosePickerView.updateDoseText(viewModel.currentInjection)
    }

    /**
     * Both labels use the device's default locale: the date in LONG style (month written out) and
     * the time in SHORT style (hours and minutes only).
     */
    private fun displayDate(currentDate: Date) {
        val currentDateFormattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(currentDate)
        val currentDateFormattedTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(currentDate)
        findViewById<TextView>(R.id.currentDateTextView).text = currentDateFormattedDate
        findViewById<TextView>(R.id.currentTimeTextView).text = currentDateFormattedTime
    }

    /**
     * Passes the injection's pen model and current drug ids, but no device ids, so the picker
     * lists drugs for that pen model and preselects the current drug. Throws if either the pen
     * model or the drug is null.
     */
    internal fun onClickOnDrugSelection(v: View) {
        if (v.id == R.id.drugSelectionRow) {
            val intent = Intent(this, InjectionPenChoiceActivity::class.java)
            intent.putExtra("backTitle", this.resources.getString(R.string.injectionDetail_BackTitle))
            intent.putExtra("penModelId", viewModel.currentInjection.penModel!!.penModelPk)
            intent.putExtra("drugId", viewModel.currentInjection.drug!!.drugPk)
            startActivityForResult(intent, REQUEST_DRUG_SELECTION)
        }
    }

    /**
     * Saves, then returns the injection's id under idSelectedInjection so the caller can show the
     * updated entry.
     */
    internal fun onClickOnEditInjectionButton(v: View) {
        if (v.id == this.findViewById<Button>(R.id.addInjectionButton).id) {
            viewModel.save()

            val intent = Intent()
            intent.putExtra("idSelectedInjection", viewModel.currentInjection.injectionPk)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    internal fun onClickOnDeleteInjectionButton(v: View) {
        if (v.id == this.findViewById<ExtendedFloatingActionButton>(R.id.deleteButtonContainer).id) {
            // The dialog cannot be dismissed by tapping outside it; Cancel only closes it, while
            // Delete removes the injection.
            AlertDialog.Builder(this,
                R.style.AlertDialogTheme
            )
                .setTitle(getString(R.string.injectionDetail_button_delete))
                .setMessage(getString(R.string.injectionDetail_deleteMessage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.common_delete)) { _, _ ->
                    viewModel.deleteInjection()
                    // No result is set before finishing, so the caller receives RESULT_CANCELED
                    // after a delete.
                    finish()

                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
        }
    }
}
