package com.dortaria.mallya.view.injection.component

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import com.dortaria.mallya.R
import com.dortaria.mallya.view.injection.AddInjectionActivity
import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = (activity as AddInjectionActivity).selectedDate
        // HOUR_OF_DAY gives 0 to 23, the range TimePickerDialog takes whether it displays in 12-
        // or 24-hour mode.
        val hour = c.get(Calendar.HOUR_OF_DAY)
        // Shows a time picker that starts on the hour and minute of AddInjectionActivity's
        // selectedDate, with 12- or 24-hour display following the device setting. It returns the
        // chosen time through updateTime.
        val minute = c.get(Calendar.MINUTE)

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, R.style.CustomPicker, this, hour, minute, DateFormat.is24HourFormat(activity))
    }

    /**
     * hourOfDay arrives as 0 to 23 and is passed on unchanged.
     */
    override fun onTimeSet(
        view: TimePicker,
        hourOfDay: Int,
        minute: Int
    ) {
        (activity as AddInjectionActivity).updateTime(hourOfDay, minute)
    }
}
