/*
 * Lets the user pick a start and an end date, checks the range, and opens PdfReportActivity with
 * the extras nbDays and endDate. Both pickers open on the last seven days ending today and cannot
 * go past midnight today. The Generate button rejects a start after the end, and a start more than
 * six months before the end, each with its own non-cancelable dialog.
 */
package com.dortaria.mallya.view.pdf

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.report.ReportViewModel
import java.util.Calendar

class PdfReportSettingsActivity : DortariaActivity<ReportViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf_report_settings)
        appBarBackTitle = getString(R.string.report_settings_appBarBackTitle)
        appBarTitle = getString(R.string.report_settings_appBarTitle)
        setUpAppBar()

        val startDatePicker = findViewById<DatePicker>(R.id.startDatePicker)
        val endDatePicker = findViewById<DatePicker>(R.id.endDatePicker)
        // endCal is today at midnight and is the upper limit for both pickers; startCal keeps the
        // current time, but only its date fields are read.
        val endCal = Calendar.getInstance()
        endCal[Calendar.HOUR_OF_DAY] = 0
        endCal[Calendar.MINUTE] = 0
        endCal[Calendar.SECOND] = 0
        endCal[Calendar.MILLISECOND] = 0
        val startCal = Calendar.getInstance()
        // Going back six days makes the default range seven days counting today; for example,
        // today the 10th gives a start on the 4th.
        startCal.add(Calendar.DATE, -6)

        val yearStart = startCal[Calendar.YEAR]
        val monthStart = startCal[Calendar.MONTH]
        val dayStart = startCal[Calendar.DAY_OF_MONTH]

        val yearEnd = endCal[Calendar.YEAR]
        val monthEnd = endCal[Calendar.MONTH]
        val dayEnd = endCal[Calendar.DAY_OF_MONTH]

        endDatePicker.maxDate = endCal.timeInMillis
        startDatePicker.maxDate = endCal.timeInMillis

        startDatePicker.updateDate(yearStart, monthStart, dayStart)
        endDatePicker.updateDate(yearEnd, monthEnd, dayEnd)


        val generateButton = findViewById<Button>(R.id.reportGenerateButton)
        generateButton.setSafeClickListener(::onGenerateButtonClick)
    }

    private fun onGenerateButtonClick(view: View) {
        if (view.id == findViewById<Button>(R.id.reportGenerateButton).id) {
            val intent = Intent(this, PdfReportActivity::class.java)
            val startDate = Calendar.getInstance()
            val startDatePicker = findViewById<DatePicker>(R.id.startDatePicker)
            // Time fields are zeroed so that the comparisons below depend only on the picked
            // dates.
            startDate.set(
                startDatePicker.year,
                startDatePicker.month,
                startDatePicker.dayOfMonth,
                0,
                0,
                0
            )
            startDate[Calendar.MILLISECOND] = 0
            val endDate = Calendar.getInstance()
            val endDatePicker = findViewById<DatePicker>(R.id.endDatePicker)
            endDate.set(
                endDatePicker.year,
                endDatePicker.month,
                endDatePicker.dayOfMonth,
                0,
                0,
                0
            )
            endDate[Calendar.MILLISECOND] = 0

            // The earliest allowed start is the end date moved back six calendar months. For
            // example, an end of 15 September allows starts from 15 March.
            val minimumStartDate = Calendar.getInstance()
            minimumStartDate.set(
                endDatePicker.year,
                endDatePicker.month,
                endDatePicker.dayOfMonth,
                0,
                0,
                0
            )
            minimumStartDate[Calendar.MILLISECOND] = 0
            minimumStartDate.add(Calendar.MONTH, -6)

            // Calendar is Comparable, so these operators compare the instants of the two dates.
            if (startDate > endDate) {
                showErrorDateSelectedPopup(
                    R.string.report_settings_errorDateTitle,
                    R.string.report_settings_errorDateMessage
                )
            } else if (startDate < minimumStartDate) {
                showErrorDateSelectedPopup(
                    R.string.report_settings_errorTooBigPeriodTitle,
                    R.string.report_settings_errorTooBigPeriodMessage
                )
            } else {
                val nbDaysToDisplay = viewModel.computeNumberOfDayBetweenTwoDate(startDate, endDate)
                // The end is moved to the following midnight after the day count has been taken,
                // so the end instant sent covers all of the last picked day; PdfReportActivity
                // subtracts nbDays from this shifted end.
                endDate.add(Calendar.DATE, 1)
                intent.putExtra("nbDays", nbDaysToDisplay)
                intent.putExtra("endDate", endDate.time.time)
                startActivity(intent)
            }
        }
    }

    /**
     * The dialog can't be dismissed by tapping outside, so the OK button, which does nothing more
     * than close it, is the only way out.
     */
    private fun showErrorDateSelectedPopup(titleRessource: Int, messageRessource: Int) {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setTitle(getString(titleRessource))
        builder.setMessage(getString(messageRessource))
        builder.setPositiveButton(getString(R.string.common_ok)) { dialog, which ->
            // Do nothing
        }
        builder.setCancelable(false)
        val alert = builder.create()
        alert.show()
    }
}
