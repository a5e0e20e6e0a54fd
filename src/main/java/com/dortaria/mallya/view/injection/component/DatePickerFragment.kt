/*
 * Shows a date picker dialog that starts on AddInjectionActivity's selectedDate and sends the
 * chosen date back through its updateDate. The fragment is both the dialog factory and its own
 * OnDateSetListener, so its host must be an AddInjectionActivity or the casts fail.
 */
package com.dortaria.mallya.view.injection.component

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.dortaria.mallya.R
import com.dortaria.mallya.view.injection.AddInjectionActivity
import java.util.Calendar
import java.util.Date

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the activity's selected date as the default date in the picker
        val c = (activity as AddInjectionActivity).selectedDate
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // without adjustment.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog =
            DatePickerDialog(
                requireActivity(),
                R.style.CustomPicker,
                this,
                year,
                month,
                day
            )

        // maxDate is taken from the moment the dialog is created, so the current day stays
        // selectable.
        val today = Date()

        // Dates in the future cannot be picked
        datePickerDialog.datePicker.maxDate = today.time

        return datePickerDialog
    }

    /**
     * The month arrives zero-based and is passed unchanged to updateDate.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        (activity as AddInjectionActivity).updateDate(year, month, day)
    }
}
