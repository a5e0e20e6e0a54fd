/*
 * Records a new injection by keeping the chosen moment in a Calendar and linking the dose buttons,
 * date and time pickers, the drug-selection screen and the save button to AddInjectionViewModel.
 * onCreate must set the layout and assign dosePickerView before the drug observer and the touch
 * listeners use it. Every date or time change goes through the private updateDate, which hands the
 * time to the view model and refreshes both text views. A drug choice comes back through
 * onActivityResult, and saving returns the injection's key to the caller and closes the screen.
 */
package com.dortaria.mallya.view.injection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.view.helper.ColouredSticker
import com.dortaria.mallya.view.injection.component.DatePickerFragment
import com.dortaria.mallya.view.injection.component.TimePickerFragment
import com.dortaria.mallya.view.utils.RepeatListener
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.injection.AddInjectionViewModel
import java.text.DateFormat
import java.util.Calendar

class AddInjectionActivity : BaseInjectionActivity<AddInjectionViewModel>() {
    /**
     * Starts at the moment the activity is created and is the single source of the injection's
     * date and time; it is changed in place and never replaced.
     */
    val selectedDate: Calendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_injection)
        dosePickerView = findViewById(R.id.dosePickerView)

        appBarBackTitle = getString(R.string.injectionAdd_BackTitle)
        appBarTitle = getString(R.string.injectionAdd_label_title)
        this.setUpAppBar()

        // Uses selectedDate's time before the observer is attached, so the first drug emission
        // already has an injection to show a dose for.
        viewModel.initDrugAndInjection(selectedDate.time)

        viewModel.drugSelected.observe(this, {
            val drugTextView: TextView = findViewById(R.id.drugTextView)
            // The !! throws if the LiveData ever emits null.
            drugTextView.text = it!!.name
            val drugShapeView: ImageView = findViewById(R.id.drugShapeView)
            drugShapeView.setImageBitmap(ColouredSticker.generateBitMapColouredSticker(it.colorInt,
                it.secondaryColorInt))
            // The dose text is redrawn on every drug change because it is built from the current
            // injection.
            dosePickerView.updateDoseText(viewModel.currentInjection)
        })


        // Each RepeatListener gets a method reference that it calls with the touched view.
        dosePickerView.findViewById<ImageButton>(R.id.plusButton).setOnTouchListener(RepeatListener(::clickOnPlusAction))
        dosePickerView.findViewById<ImageButton>(R.id.minusButton)
            .setOnTouchListener(RepeatListener(::clickOnMinusAction))

        val dateSelectionRow : ConstraintLayout = findViewById(R.id.dateSelector)
        dateSelectionRow.setSafeClickListener(::onClickOnDateSelection)
        val timeSelectionRow : ConstraintLayout = findViewById(R.id.timeSelector)
        timeSelectionRow.setSafeClickListener(::onClickOnTimeSelection)
        val drugSelectionRow : ConstraintLayout  = findViewById(R.id.drugSelectionRow)
        drugSelectionRow.setSafeClickListener(::onClickOnDrugSelection)
        val addInjectionButton : Button  = findViewById(R.id.addInjectionButton)
        addInjectionButton.setSafeClickListener(::onClickOnAddInjectionButton)

        updateDate()
    }

    private fun clickOnMinusAction(v: View) {
        // Acts only when the touched view's id matches the minus button.
        if (v.id == dosePickerView.findViewById<ImageButton>(R.id.minusButton).id) {
            viewModel.decrementDose()
            // Unlike the plus path, this passes false as a second argument.
            dosePickerView.updateDoseText(viewModel.currentInjection, false)
        }
    }

    private fun clickOnPlusAction(v: View) {
        if (v.id == dosePickerView.findViewById<ImageButton>(R.id.plusButton).id) {
            viewModel.incrementDose()
            dosePickerView.updateDoseText(viewModel.currentInjection)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, and only REQUEST_DRUG_SELECTION is handled.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                REQUEST_DRUG_SELECTION -> {
                    // The !! throws if an OK result carries no intent, and a missing "drugId"
                    // extra passes null on to the view model.
                    val drugId = data!!.getStringExtra("drugId")
                    viewModel.updateCurrentInjectionDrug(drugId)
                }
            }
        }
    }

    private fun updateDate() {
        val date = selectedDate.time
        viewModel.updateInjectionDateTime(date)
        // The LONG date and SHORT time styles follow the device's default locale.
        val finalDate = DateFormat.getDateInstance(DateFormat.LONG).format(date)
        val finalTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        val dateTextView : TextView = findViewById(R.id.currentDateTextView)
        dateTextView.text = finalDate
        val timeTextView : TextView = findViewById(R.id.currentTimeTextView)
        timeTextView.text = finalTime
    }

    private fun onClickOnTimeSelection(view: View) {
        when (view.id) {
            R.id.timeSelector -> {
                val newFragment = TimePickerFragment()
                newFragment.show(supportFragmentManager, "timePicker")
            }
        }
    }

    private fun onClickOnDateSelection(view: View) {
        when (view.id) {
            R.id.dateSelector -> {
                val newFragment = DatePickerFragment()
                newFragment.show(supportFragmentManager, "datePicker")
            }
        }
    }

    private fun onClickOnDrugSelection(view: View) {
        when (view.id) {
            R.id.drugSelectionRow -> {
                val intent = Intent(this, InjectionPenChoiceActivity::class.java)
                intent.putExtra("backTitle", this.resources.getString(R.string.injectionAdd_BackTitle))
                // The ?. calls leave these extras null when no device or drug is set.
                val easylogIdA = viewModel.easylogA?.uniqueId
                intent.putExtra("deviceIdA", easylogIdA)
                val easylogIdB = viewModel.easylogB?.uniqueId
                intent.putExtra("deviceIdB", easylogIdB)
                val drugTableId = viewModel.drugSelected.value?.drugPk
                intent.putExtra("drugId", drugTableId)
                startActivityForResult(intent, REQUEST_DRUG_SELECTION)
            }
        }
    }

    private fun onClickOnAddInjectionButton(view: View) {
        when (view.id) {
            findViewById<Button>(R.id.addInjectionButton).id -> {
                // The injection key is read only after save has run.
                viewModel.save()

                val data = Intent()
                data.putExtra("idSelectedInjection", viewModel.currentInjection.injectionPk)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    fun updateDate(year: Int, month: Int, day: Int) {
        selectedDate.set(Calendar.YEAR, year)
        // Calendar.MONTH counts from zero, so month 0 means January.
        selectedDate.set(Calendar.MONTH, month)
        selectedDate.set(Calendar.DAY_OF_MONTH, day)
        updateDate()
    }

    /**
     * For example, updateTime(14, 30) sets 14:30 and keeps the day and the seconds already in
     * selectedDate.
     */
    fun updateTime(hour: Int, minute: Int) {
        selectedDate.set(Calendar.HOUR_OF_DAY, hour)
        selectedDate.set(Calendar.MINUTE, minute)
        updateDate()
    }
}
