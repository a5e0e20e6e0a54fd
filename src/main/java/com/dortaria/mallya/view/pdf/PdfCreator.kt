/*
 * Builds an injection report as a multi-page PDF in the app's cache directory and hands a
 * read-only descriptor of it to a callback on the main thread. PdfCreator sorts the injections by
 * date and starts a background coroutine that runs PdfCreatorAsyncTask. That task lays out a title
 * block, a per-day summary table and a raw-data table through PdfDrawer and PdfTable. Layout runs
 * twice over the same calls: the first pass only counts pages, so the second pass can print "page
 * X of Y" footers. The task then writes and closes the document, and as its last step opens the
 * file and invokes the callback.
 */
package com.dortaria.mallya.view.pdf

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.ParcelFileDescriptor
import com.dortaria.mallya.BuildConfig
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the page geometry and output file name used for each report. As a CoroutineScope on
 * Dispatchers.Default, it runs every createPDF call off the main thread. pdfFrame is the whole
 * page, and the margins and header and footer heights are cut from it to form the three drawing
 * frames.
 */
open class PdfCreator (private val context: Context, private val doneCallback : (ParcelFileDescriptor) -> Unit,
                  private val pdfFrame: RectF,
                  private val sideMargin: Float, private val topMargin: Float, private val bottomMargin: Float,
                  private val headerHeight: Float, private val footerHeight: Float, private val pdfFileName: String) : CoroutineScope by CoroutineScope(Dispatchers.Default) {

    fun createPDF(injections: List<Injection>, startDate: Date, endDate: Date) {
        // Sorting here puts both tables in chronological order, including the order of rows inside
        // each day of the summary.
        val taskInjections = injections.sortedBy { it.date }
        // Each call gets a fresh task object, so the page counters, the formatters and the
        // PdfDocument all start new for every report.
        val asyncTask = PdfCreatorAsyncTask(this, taskInjections, startDate, endDate, pdfFileName)
        launch {
            asyncTask.doInBackground()
        }
    }

    /**
     * Owns one PdfDocument and the pagination state for a single report. It is the
     * PdfDrawerCallback given to its own PdfDrawer. Through it, the drawer can ask for a new page
     * when content overflows and ask whether the current pass only measures.
     */
    internal class PdfCreatorAsyncTask (private val parent: PdfCreator, private val injections: List<Injection>, private val startDate: Date, private val endDate: Date, private val cacheFileName: String) : PdfDrawerCallback {

        /**
         * These are set at the start of doInBackground. Every drawing method reads them, so none
         * of those methods may run before it.
         */
        private lateinit var reportGenerationDate: Date
        private lateinit var reportBeginDate: Date
        private lateinit var reportEndDate: Date
        /**
         * Reset to 0 at the start of each pass. totalPages is incremented only in the compute
         * pass, so after pass 1 it holds the final page count that pass 2 prints.
         */
        private var currentPageNumber = 0
        private var totalPages = 0
        private var dayCount = 0
        /**
         * Null throughout the compute pass and until the first real page starts. createNewPage
         * finishes it before starting the next page.
         */
        private var currentPage: PdfDocument.Page? = null

        /**
         * Uses a fixed pattern and locale, so grouping keys identify a calendar day whatever the
         * user's locale is. The other formatters follow the default locale for display.
         */
        private val groupingDateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        private val dateFormatter = DateFormat.getDateInstance()
        private val dateTimeFormatter = DateFormat.getDateTimeInstance()
        private val timeFormatter = DateFormat.getTimeInstance()
        private val doseNumberFormatter: NumberFormat = NumberFormat.getNumberInstance()

        private val pdfDocument = PdfDocument()

        /**
         * The PDF is generated in 2 passes.
         * During the 1st one, the total pages count is computed.
         * During the 2nd pass, everything is drawn for real with correct pagination.
         */
        private var pageComputeMode = true

        /**
         * Doses show at most one decimal and drop a zero fraction: 12.0 prints as "12" and 12.5 as
         * "12.5".
         */
        init {
            doseNumberFormatter.minimumFractionDigits = 0
            doseNumberFormatter.maximumFractionDigits = 1
        }

        /**
         * The body area is inset by the side margins and lies between the header and footer bands.
         * For example, with topMargin 20 and headerHeight 80 on a frame whose top is 0, the body
         * starts at y = 100.
         */
        private val pageFrame = RectF(
            parent.pdfFrame.left + parent.sideMargin, parent.pdfFrame.top + parent.topMargin + parent.headerHeight,
            parent.pdfFrame.right - parent.sideMargin, parent.pdfFrame.bottom - parent.bottomMargin - parent.footerHeight
        )

        /**
         * The header band has height headerHeight and sits directly below the top margin.
         */
        private val headerFrame = RectF(
            parent.pdfFrame.left + parent.sideMargin, parent.pdfFrame.top + parent.topMargin,
            parent.pdfFrame.right - parent.sideMargin, parent.pdfFrame.top + parent.topMargin + parent.headerHeight)

        /**
         * The footer band has height footerHeight and sits directly above the bottom margin.
         */
        private val footerFrame = RectF(
            parent.pdfFrame.left + parent.sideMargin, parent.pdfFrame.bottom - parent.bottomMargin - parent.footerHeight,
            parent.pdfFrame.right - parent.sideMargin, parent.pdfFrame.bottom - parent.bottomMargin )

        private val pdfDrawer = PdfDrawer(parent.context, this, pageFrame, headerFrame, footerFrame)

        /**
         * Runs on the Default dispatcher. All layout state lives in this instance, so the two
         * passes must run strictly one after the other, as they do here.
         */
        suspend fun doInBackground() {
            // Prepare context
            reportGenerationDate = Date()
            reportBeginDate = startDate

            // The report end date is the day before the given end date
            val day = Calendar.getInstance()
            day.time = endDate
            day.add(Calendar.DAY_OF_MONTH, -1)
            reportEndDate = day.time

            val diffDateMillis = reportEndDate.time - reportBeginDate.time
            // The end date is exclusive and the period counts both ends. For example, an end date
            // 7 days after a midnight begin date becomes 6 days after it, and 6 + 1 = 7 days. The
            // difference rounds to the nearest day, so the hour a daylight-saving change adds or
            // removes does not count.
            dayCount = (diffDateMillis.toDouble() / (1000 * 60 * 60 * 24)).roundToInt() + 1
            LogUtils.d("MALLYA", "DAY COUNT: $dayCount")

            // Draw PDF
            // Phase 1: Compute page count
            pageComputeMode = true
            // Both passes make the same draw calls, so pages break at the same points and the
            // count from pass 1 matches the pages of pass 2.
            drawPDF()
            pageComputeMode = false
            // Phase 2: actual drawing
            drawPDF()

            // Close everything
            finishDocument()

            // coroutineScope suspends until the Main-dispatcher launch finishes, so the callback
            // has already run when doInBackground returns.
            coroutineScope {
                launch(Dispatchers.Main) { onPostExecute() }
            }
        }

        /**
         * Runs on the main thread. The descriptor goes to doneCallback and is not closed here, so
         * closing it is left to the receiver.
         */
        fun onPostExecute() {
            // Get and return the PDF file
            val file = File(parent.context.cacheDir, cacheFileName)
            val pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY)
            parent.doneCallback(pfd)
        }

        /**
         * Each pass restarts at page 1 and opens that page first, because header, footer and body
         * drawing all need a current page.
         */
        private fun drawPDF() {
            currentPageNumber = 0
            createNewPage()

            drawTopDocument()
            drawSummary()
            drawRawData()
        }


        private fun finishDocument() {
            // The last page is still open after pass 2, because only createNewPage finishes pages.
            currentPage?.let { pdfDocument.finishPage(it) }

            val file = File(parent.context.cacheDir, cacheFileName)
            // The finally block closes the document whether or not writing succeeds.
            // FileOutputStream replaces any existing file with the same name.
            try {
                FileOutputStream(file).use { fileOutputStream ->
                    pdfDocument.writeTo(fileOutputStream)
                    fileOutputStream.flush()
                }
            } finally {
                pdfDocument.close()
            }
        }

        /**
         * PdfDrawer calls this when body content no longer fits in pageFrame.
         */
        override fun startNewPage() {
            createNewPage()
        }

        override fun isInComputeMode(): Boolean {
            return pageComputeMode
        }

        /**
         * In the compute pass no page is created: the call only counts a page, while the header
         * and footer calls still run as in the real pass. In the real pass, the previous page is
         * finished first. A new page the size of pdfFrame is then started with the 1-based page
         * number.
         */
        private fun createNewPage() {
            if (!pageComputeMode) {
                currentPage?.let { pdfDocument.finishPage(it) }
            } else {
                totalPages++
            }
            currentPageNumber++

            if (!pageComputeMode) {
                val pageInfo = PdfDocument.PageInfo.Builder(
                    parent.pdfFrame.width().toInt(),
                    parent.pdfFrame.height().toInt(), currentPageNumber
                ).create()

                currentPage = pdfDocument.startPage(pageInfo)
                // The drawer draws on whatever canvas it was last given, so it must receive each
                // new page's canvas before the header is drawn.
                pdfDrawer.setCanvas(currentPage!!.canvas)
            }

            drawHeader()
            drawFooter()
            // Leaves the drawer targeting the body frame, so content drawn after a page break
            // continues in pageFrame.
            pdfDrawer.setCanvasMode(PdfDrawer.CanvasMode.PAGE)
        }

        private fun drawHeader() {
            pdfDrawer.setCanvasMode(PdfDrawer.CanvasMode.HEADER)

            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_headerTitle),
                false, Paint.Align.LEFT, R.color.jetBlue,
                textSize = 20f)

            // The logo fills the right 30% of the header width and the top 90% of its height, with
            // sizes measured from headerFrame.
            val imageStartX = headerFrame.width() * 0.70f
            val imageEndX = headerFrame.width()
            val imageEndY = headerFrame.height() * 0.9f
            pdfDrawer.drawImage(RectF(imageStartX, 0f, imageEndX, imageEndY), R.drawable.mallya_full_logo)

            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_headerAppVersion, BuildConfig.VERSION_NAME),
                textSize = 15f)
        }

        private fun drawFooter() {
            pdfDrawer.setCanvasMode(PdfDrawer.CanvasMode.FOOTER)

            pdfDrawer.addSpan(40f)
            pdfDrawer.drawText(dateTimeFormatter.format(reportGenerationDate),
                false)
            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_footerTitle),
                false, Paint.Align.CENTER)
            // In the compute pass totalPages is still growing, but no page canvas exists then. The
            // printed "X of Y" comes from the real pass, where totalPages is final.
            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_footerPagesIndicator, currentPageNumber, totalPages),
                false, Paint.Align.RIGHT)
        }

        private fun drawTopDocument() {
            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_fileGenerationDate, dateTimeFormatter.format(reportGenerationDate)))
            // The day label is pluralised by dayCount. For example, 1 selects the singular form
            // and 7 the plural form in locales with those two forms.
            pdfDrawer.drawText("${parent.context.getString(R.string.report_pdfContent_periodCoveredDates, dateFormatter.format(reportBeginDate), dateFormatter.format(reportEndDate))} [$dayCount ${parent.context.resources.getQuantityString(R.plurals.report_pdfContent_daysCount, dayCount)}]")
        }

        private fun drawSummary() {
            pdfDrawer.addSpan(30f)
            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_summaryPerDay_title),
                false, Paint.Align.LEFT, R.color.jetBlue,
                textSize = 20f)

            // The map keys are day strings, ordered by parsing each one back to a Date. Comparing
            // the strings themselves would order by day of month before month and year. Every
            // injection must have a non-null date.
            val sortedPerDayInjections = injections.groupBy { groupingDateFormatter.format(it.date!!) }.toSortedMap(
                compareBy { groupingDateFormatter.parse(it) }
            )
            // Primings are not injections here, as in the table's injection counts.
            val nbOfInjections = injections.count { !it.isPriming }
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            pdfDrawer.drawText(parent.context.resources.getQuantityString(R.plurals.report_pdfContent_summaryPerDay_nbOfInjections, nbOfInjections, nbOfInjections))

            pdfDrawer.addSpan(30f)
            // Five column weights summing to 1.0, one for each header passed to setHeaders.
            val pdfTableMainDrawer = PdfTable(listOf(0.20f, 0.25f, 0.25f, 0.15f, 0.15f))
            pdfTableMainDrawer.headerTextColor = R.color.white
            pdfTableMainDrawer.headerBackgroundColor = R.color.jetBlue
            pdfTableMainDrawer.evenRowBackgroundColor = R.color.translucent
            pdfTableMainDrawer.evenRowTextColor = R.color.black
            pdfTableMainDrawer.oddRowBackgroundColor = R.color.lightGrey
            pdfTableMainDrawer.oddRowTextColor = R.color.black
            pdfTableMainDrawer.setHeaders(listOf(
                    parent.context.getString(R.string.report_pdfContent_summaryPerDay_table_dateHeader),
                    parent.context.getString(R.string.report_pdfContent_summaryPerDay_table_penTypeHeader),
                    parent.context.getString(R.string.report_pdfContent_summaryPerDay_table_cumulDoseHeader),
                    parent.context.getString(R.string.report_pdfContent_summaryPerDay_table_injectionCountHeader),
                    parent.context.getString(R.string.report_pdfContent_summaryPerDay_table_primingCountHeader)
                )
            )
            // Produces one row per day and drug name. The date, pen model and drug shown come from
            // the group's first injection, while the counts and the dose total cover the whole
            // group.
            sortedPerDayInjections.forEach { (_, dayInjections) ->
                dayInjections.groupBy { it.drug!!.name }.forEach { (_, groupedInjections) ->
                    val firstInjection = groupedInjections.first()
                    val perPenDate = firstInjection.date
                    val perPenPenType = firstInjection.penModel!!.name
                    val perPenVariableSetPenFlag = firstInjection.isUnderterminedDose()
                    val perPenInsulinName = firstInjection.drug!!.name
                    var perPenTotalDoseUnits = 0f
                    var perPenInjectionCount = 0
                    var perPenPrimingCount = 0
                    var perPenVariableDoseFlag = false

                    // Primings only add to the priming count. Injections add their dose only when
                    // hasIncrementSet is true; otherwise the row is marked as having an unknown
                    // part. Example: injections of 4 and 6 units plus one without an increment
                    // give a total of 10 followed by "+ ?".
                    for (injection in groupedInjections) {
                        if (injection.isPriming) {
                            perPenPrimingCount++
                        } else {
                            perPenInjectionCount++

                            if (injection.hasIncrementSet) {
                                perPenTotalDoseUnits += injection.dose
                            } else {
                                perPenVariableDoseFlag = true
                            }
                        }
                    }

                    pdfTableMainDrawer.addRow(listOf(
                        dateFormatter.format(perPenDate),
                        "$perPenPenType $perPenInsulinName",
                        doseNumberFormatter.format(perPenTotalDoseUnits) + " " + parent.context.getString(R.string.common_insulinUnit) + " " + if (perPenVariableDoseFlag) "+ ?" else "", perPenInjectionCount.toString(), perPenPrimingCount.toString()
                    ))
                }
            }

            pdfDrawer.drawTable(pdfTableMainDrawer)
        }

        private fun drawRawData() {
            pdfDrawer.addSpan(30f)
            pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_rawData_title),
                 false, Paint.Align.LEFT, R.color.jetBlue,
                textSize = 20f)

            // Becomes true only when an entry receives the asterisk below.
            var hasManualInjection = false
            var injectionsCount = 0
            var primingCount = 0
            for (injection in injections) {
                if (injection.isPriming) {
                    primingCount++
                } else {
                    injectionsCount++
                }
            }

            pdfDrawer.drawText(parent.context.resources.getQuantityString(R.plurals.report_pdfContent_rawData_nbOfInjections, injectionsCount, injectionsCount))
            pdfDrawer.drawText(parent.context.resources.getQuantityString(R.plurals.report_pdfContent_rawData_nbOfPriming, primingCount, primingCount))

            pdfDrawer.addSpan(20f)
            // Six column weights summing to 1.0, matching the six headers.
            val pdfTableMainDrawer = PdfTable(listOf(0.15f, 0.15f, 0.20f, 0.15f, 0.15f, 0.20f))
            pdfTableMainDrawer.headerTextColor = R.color.white
            pdfTableMainDrawer.headerBackgroundColor = R.color.jetBlue
            pdfTableMainDrawer.evenRowBackgroundColor = R.color.translucent
            pdfTableMainDrawer.evenRowTextColor = R.color.black
            pdfTableMainDrawer.oddRowBackgroundColor = R.color.lightGrey
            pdfTableMainDrawer.oddRowTextColor = R.color.black
            pdfTableMainDrawer.setHeaders(listOf(
                parent.context.getString(R.string.report_pdfContent_rawData_table_dateHeader),
                parent.context.getString(R.string.report_pdfContent_rawData_table_timeHeader),
                parent.context.getString(R.string.report_pdfContent_rawData_table_penHeader),
                parent.context.getString(R.string.report_pdfContent_rawData_table_doseDeliveredHeader, parent.context.getString(R.string.common_insulinUnit)),
                parent.context.getString(R.string.report_pdfContent_rawData_table_primingHeader),
                parent.context.getString(R.string.report_pdfContent_rawData_table_easylogIdentifierHeader)
            ))
            for (injection in injections) {
                var easylogUniqueId = injection.easylogUniqueId
                // Entries marked "CREATED" show the manual-entry label instead of an identifier.
                // Any other entry with an updatedAt value gets an asterisk, which also causes the
                // asterisk legend to print after the table.
                if (easylogUniqueId == "CREATED") {
                    easylogUniqueId = parent.context.getString(R.string.report_pdfContent_rawData_table_manualEntry)
                } else if (injection.updatedAt != null) {
                    easylogUniqueId += "*"
                    hasManualInjection = true
                }

                // Priming rows leave the dose cell empty. Injections without an increment show "?"
                // instead of a number.
                val perPenInjectionDose =
                    if (!injection.isPriming) {
                        if (injection.hasIncrementSet) {
                            doseNumberFormatter.format(injection.dose)
                        } else {
                            "?"
                        }
                    } else {
                        ""
                    }
                pdfTableMainDrawer.addRow(listOf(
                    dateFormatter.format(injection.date),
                    timeFormatter.format(injection.date),
                    if (injection.isUnderterminedDose()) injection.drug!!.name.toString() else injection.drug!!.name.toString(),
                    perPenInjectionDose,
                    parent.context.getString(if (injection.isPriming) R.string.common_yes else R.string.common_no),
                    easylogUniqueId
                ))
            }

            pdfDrawer.drawTable(pdfTableMainDrawer)

            // The legend is printed only when at least one row carries the asterisk.
            if (hasManualInjection) {
                pdfDrawer.addSpan(20f)
                pdfDrawer.drawText(parent.context.getString(R.string.report_pdfContent_rawData_table_legendForAsterisk))
            }
        }

    }
}
