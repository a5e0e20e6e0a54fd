/*
 * Checks the PDF report end to end under Robolectric with native graphics. A shadow of PdfDrawer
 * records every text and table drawn and still draws them. Stored injections go through the
 * settings and report screens, and the result is checked through the recorded drawing, the share
 * and open intents, PDFBox's page count and the preview's pixels. Other tests cover the settings
 * screen's date errors and a period across the spring daylight saving change.
 */
package com.dortaria.mallya.view.pdf

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.text.DateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfReportTest.Drawn::class], instrumentedPackages = ["com.dortaria.mallya.view.pdf"])
class PdfReportTest {

    /** Records each text and table PdfCreator hands to the drawer, then draws it. */
    @Implements(PdfDrawer::class)
    class Drawn {
        /**
         * The PdfDrawer instance this shadow belongs to; the reflector calls go back to its own
         * methods.
         */
        @RealObject
        private lateinit var drawer: PdfDrawer

        @Implementation
        fun drawText(text: String, onNewLine: Boolean, alignment: Paint.Align, color: Int, textSize: Float, italic: Boolean, bold: Boolean) {
            texts += text
            // A @Direct call through the reflector runs PdfDrawer's real drawText and skips this
            // shadow, so the page is still drawn. Calling drawer.drawText would come back into
            // this method.
            reflector(DirectDrawer::class.java, drawer).drawText(text, onNewLine, alignment, color, textSize, italic, bold)
        }

        @Implementation
        fun drawTable(table: PdfTable) {
            tables += table
            reflector(DirectDrawer::class.java, drawer).drawTable(table)
        }

        @ForType(PdfDrawer::class)
        interface DirectDrawer {
            @Direct
            fun drawText(text: String, onNewLine: Boolean, alignment: Paint.Align, color: Int, textSize: Float, italic: Boolean, bold: Boolean)

            @Direct
            fun drawTable(table: PdfTable)
        }

        companion object {
            /**
             * Static lists keep texts across tests, so the report test clears them before
             * generating. They are synchronized because the test reads them while the report is
             * still being produced.
             */
            val texts: MutableList<String> = Collections.synchronizedList(mutableListOf())
            val tables: MutableList<PdfTable> = Collections.synchronizedList(mutableListOf())
        }
    }

    private val injections = InjectionRepository()
    /**
     * Midnight of the local day the test runs; at() clones it, so every date is offset from the
     * same base.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * For example, at(-3, 21, 5) is three days ago at 21:05 local time.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Date =
        (today.clone() as Calendar).apply { add(Calendar.DATE, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.time

    /**
     * Stores an injection at the date with the drug key and increments; the !! makes a failed
     * insert fail the test at once.
     */
    private fun store(date: Date, drugPk: String, increments: Long, priming: Boolean = false) =
        injections.addInjection(date.time, "CREATED", "CREATED", 0, date, 0, increments, drugPk, true, priming, true, false)!!

    /**
     * Country GBR, accepted terms and no quick start let the start be waited on at Navigation; the
     * report button then opens the settings screen.
     */
    private fun reportSettings(): AppRun {
        ApplicationRepository().run { updateCountryCode("GBR"); setTermsOfUseAccepted(); setIsQuickStartAtLaunch(false) }
        val run = AppRun().start()
        run.waitFor(NavigationActivity::class.java)
        run.click(R.id.reportButton)
        run.waitFor(PdfReportSettingsActivity::class.java)
        return run
    }

    @Test
    fun theReportOfTheLastSevenDaysHoldsItsInjectionsAndIsSharedThroughTheFileProvider() {
        // Nine injections around the default period: the one at -7 and the one at +1 fall outside
        // it, and the one at -2 is deleted. That leaves six raw rows, five of which are not
        // priming.
        store(at(-7, 12), "LANTUS", 9)
        val first = store(at(-6, 8), "LANTUS", 4)
        val morning = store(at(-3, 9), "LANTUS", 6)
        val other = store(at(-3, 10), "LEVEMIR", 3)
        val evening = store(at(-3, 21), "LANTUS", 2)
        val priming = store(at(-3, 21, 5), "LANTUS", 2, priming = true)
        // Marked deleted through an update rather than removed, so the record still exists and the
        // report must leave it out.
        store(at(-2, 12), "LANTUS", 5).let { injections.updateInjection(it.apply { setDeleted() }) }
        val last = store(at(0, 7), "LANTUS", 7)
        store(at(1, 12), "LANTUS", 9)
        // Cleared just before generating, so only this report's drawing is checked.
        Drawn.texts.clear()
        Drawn.tables.clear()

        val run = reportSettings()
        val report = run.click(R.id.reportGenerateButton).waitFor(PdfReportActivity::class.java)
        val pages = (run.view<RecyclerView>(R.id.pdfViewer).adapter as PdfViewerAdapter).dataSet
        var waited = 0
        // The preview fills asynchronously: the loop sleeps 100 ms and idles up to 600 times,
        // about 60 s, until pages appear.
        while (pages.isEmpty() && waited++ < 600) Thread.sleep(100).also { run.idle() }

        // The drawing pass (the second) draws the summary per day and per drug, then every injection
        assertTrue(Drawn.texts.containsAll(listOf("5 injections in the period", "5 injections", "1 priming")))
        // takeLast(2) takes the summary and raw tables from the final pass, since the earlier pass
        // records tables too.
        val (summary, raw) = Drawn.tables.takeLast(2)
        val date = DateFormat.getDateInstance()
        val time = DateFormat.getTimeInstance()
        // Rows group by day and drug. Three days ago, Lantus gives 6 + 2 = 8 U over 2 injections
        // plus 1 priming, with the priming's 2 not added. Levemir gets its own row.
        assertEquals(listOf(
            listOf(date.format(first.date), "SoloStar Lantus", "4 U ", "1", "0"),
            listOf(date.format(morning.date), "SoloStar Lantus", "8 U ", "2", "1"),
            listOf(date.format(other.date), "FlexPen Levemir", "3 U ", "1", "0"),
            listOf(date.format(last.date), "SoloStar Lantus", "7 U ", "1", "0")
        ), summary.rows)
        // Raw rows keep time order; a priming shows an empty dose and "Yes", and every row's
        // source is "Manual entry".
        assertEquals(listOf(first, morning, other, evening, priming, last).map {
            listOf(date.format(it.date), time.format(it.date), it.drug!!.name, if (it.isPriming) "" else "%.0f".format(it.dose),
                if (it.isPriming) "Yes" else "No", "Manual entry")
        }, raw.rows)

        // Share and Open hand the file written to the cache folder through the FileProvider
        run.click(R.id.shareButton).click(R.id.openInAppButton)
        // The two intents sent out, in click order: share first, then open.
        val (share, open) = run.sentOut
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf", Intent.ACTION_VIEW, "application/pdf", uri),
            listOf(share.action, share.type, open.action, open.type, open.data))
        // The single FLAG_GRANT_READ_URI_PERMISSION bit survives the two ands only if both intents
        // carry it.
        assertEquals("com.dortaria.mallya.prod.provider", uri.authority)
        assertTrue(share.flags and open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver must give the same bytes as the file named by the
        // URI's last segment in the cache folder.
        val pdf = report.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(report.cacheDir.resolve(uri.lastPathSegment!!).readBytes().toList(), pdf.toList())

        // Its pages are the ones counted in the footers and previewed, rendered with the report drawn on them
        assertEquals(pages.size, Loader.loadPDF(pdf).use { it.numberOfPages })
        assertTrue(pages.isNotEmpty() && "Page ${pages.size} of ${pages.size}" in Drawn.texts)
        val pixels = IntArray(pages[0].width * pages[0].height).also { pages[0].getPixels(it, 0, pages[0].width, 0, 0, pages[0].width, pages[0].height) }
        // More than 1000 pixels with red under 100 show that dark ink was rendered on the first
        // page, not a blank white bitmap.
        assertTrue(pixels.count { Color.red(it) < 100 } > 1000)
    }

    @Test
    fun aStartAfterTheEndOrARangeOverSixMonthsShowsItsErrorDialog() {
        val run = reportSettings()
        val start = run.view<DatePicker>(R.id.startDatePicker)
        val end = run.view<DatePicker>(R.id.endDatePicker)
        // Moves today by the given days and months and sets the picker; DatePicker months are
        // 0-based like Calendar.MONTH, so the fields pass through unchanged.
        fun pick(picker: DatePicker, days: Int = 0, months: Int = 0) =
            (today.clone() as Calendar).apply { add(Calendar.DATE, days); add(Calendar.MONTH, months) }
                .let { picker.updateDate(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]) }
        // Presses Generate and reads the dialog's title, then dismisses the dialog and idles, so
        // the next check starts with no dialog open.
        fun errorTitle(): String {
            run.click(R.id.reportGenerateButton)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
                .also { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); run.idle(1) }
        }

        // Start today and end yesterday: the end falls before the start.
        pick(start); pick(end, days = -1)
        assertEquals("Invalid dates", errorTitle())
        // End today and start six months and one day back: one day over the six-month limit.
        pick(end); pick(start, months = -6, days = -1)
        assertEquals("Period too long", errorTitle())
        // After both errors, the user stays on the settings screen.
        assertTrue(run.activity is PdfReportSettingsActivity)
    }

    @Test
    fun aPeriodOverTheSpringDaylightSavingChangeStartsOnTheDayPicked() {
        // The default zone is global to the JVM, so it is saved here and restored in finally for
        // later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris")) // summer time from 31 March 2024
        try {
            val run = reportSettings()
            run.view<DatePicker>(R.id.startDatePicker).updateDate(2024, Calendar.MARCH, 20)
            run.view<DatePicker>(R.id.endDatePicker).updateDate(2024, Calendar.APRIL, 5)
            run.click(R.id.reportGenerateButton).waitFor(PdfReportActivity::class.java)
            val pages = (run.view<RecyclerView>(R.id.pdfViewer).adapter as PdfViewerAdapter).dataSet
            var waited = 0
            while (pages.isEmpty() && waited++ < 600) Thread.sleep(100).also { run.idle() }
            val date = DateFormat.getDateInstance()
            val (from, to) = date.format(GregorianCalendar(2024, Calendar.MARCH, 20).time) to date.format(GregorianCalendar(2024, Calendar.APRIL, 5).time)
            // 20 March to 5 April is 17 days inclusive (12 in March, 5 in April). The 23-hour day
            // on 31 March must neither move the start nor change that count.
            assertTrue("Period covered: $from to $to [17 days]" in Drawn.texts)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
