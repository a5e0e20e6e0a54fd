/*
 * Displays a generated PDF report as a vertical list of page bitmaps and lets the user share it or
 * open it in another app. onCreate registers observers on the view model's pdfBitmaps and
 * pdfError, sets up the RecyclerView, and then rebuilds the date range from the nbDays and endDate
 * extras before calling loadInjections. Both buttons build a content URI for the cached PDF named
 * by getPDFFileName through a FileProvider, and grant the receiving app read access to it.
 */
package com.dortaria.mallya.view.pdf

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.report.ReportViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Calendar
import java.util.Date

class PdfReportActivity : DortariaActivity<ReportViewModel>() {
    private val pdfViewerAdapter = PdfViewerAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf_report)
        appBarBackTitle = getString(R.string.report_pdfContent_appBarBackTitle)
        setUpAppBar()

        val sharePdfFab = findViewById<FloatingActionButton>(R.id.shareButton)
        val openInAppPdfFab = findViewById<FloatingActionButton>(R.id.openInAppButton)

        // When the page bitmaps arrive, the adapter's list is replaced in full, both buttons are
        // brought to full opacity and the progress views are hidden; a null value changes nothing.
        viewModel.pdfBitmaps.observe({ lifecycle }) {
            if (it != null) {
                sharePdfFab.alpha = 1f
                openInAppPdfFab.alpha = 1f
                pdfViewerAdapter.dataSet.clear()
                pdfViewerAdapter.dataSet.addAll(it)
                pdfViewerAdapter.notifyDataSetChanged()
                findViewById<ProgressBar>(R.id.reportProgressBar).visibility = View.GONE
                findViewById<TextView>(R.id.reportProgressTextView).visibility = View.GONE
            }
        }

        // On error only the spinner is hidden, so the text view stays visible and shows the
        // message.
        viewModel.pdfError.observe({ lifecycle }) {
            findViewById<TextView>(R.id.reportProgressTextView).text = it
            findViewById<ProgressBar>(R.id.reportProgressBar).visibility = View.GONE
        }

        val recyclerView = findViewById<RecyclerView>(R.id.pdfViewer)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = pdfViewerAdapter
        recyclerView.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        recyclerView.addItemDecoration(PdfViewerItemDecoration())

        sharePdfFab.setSafeClickListener(::onShareButtonClick)
        openInAppPdfFab.setSafeClickListener(::onOpenInAppButtonClick)

        // Missing extras default to 0, which gives the epoch as end date and a zero-day range.
        // Example: nbDays 7 with endDate at midnight on the 8th gives a start of midnight on the
        // 1st.
        val nbDays = intent.getIntExtra("nbDays", 0)
        val endDateMillis = intent.getLongExtra("endDate", 0)
        val endDate = Date(endDateMillis)
        val startCal = Calendar.getInstance()
        startCal.time = endDate
        startCal.add(Calendar.DATE, -nbDays)
        // endCal is only a copy of endDate, so the range passed on ends exactly at the received
        // end instant.
        val endCal = Calendar.getInstance()
        endCal.time = endDate
        val startDate = startCal.time
        viewModel.loadInjections(startDate, endCal.time)
    }

    private fun onShareButtonClick(view: View) {
        // Runs only when the click comes from the share button itself.
        if (view.id == findViewById<FloatingActionButton>(R.id.shareButton).id) {
            val file = File(cacheDir, viewModel.getPDFFileName())
            // The authority string has to match a FileProvider declared for the app, otherwise
            // getUriForFile throws.
            val uri =
                FileProvider.getUriForFile(this, "com.dortaria.mallya.prod.provider", file)

            val shareIntent =
                ShareCompat.IntentBuilder.from(this)
                    .setType("application/pdf")
                    .setStream(uri)
                    .getIntent()

            // Without this flag the receiving app could not read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.report_mailExport_subject)
            )
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.report_mailExport_contentText)
            )

            // If no app can take the share intent, the exception is swallowed and the user sees
            // nothing.
            try {
                startActivity(shareIntent)
            } catch (e: ActivityNotFoundException) {
                // Do nothing
            }
        }
    }

    private fun onOpenInAppButtonClick(view: View) {
        if (view.id == findViewById<FloatingActionButton>(R.id.openInAppButton).id) {
            val file = File(cacheDir, viewModel.getPDFFileName())
            val uri =
            FileProvider.getUriForFile(this, "com.dortaria.mallya.prod.provider", file)
            // ACTION_VIEW with the PDF MIME type lets the system pick an installed PDF viewer.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Same as sharing: with no matching viewer, the click silently does nothing.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {

            }
        }
    }
}
