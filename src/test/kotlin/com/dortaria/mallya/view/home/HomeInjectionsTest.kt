package com.dortaria.mallya.view.home

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionBackupRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.view.injection.AddInjectionActivity
import com.dortaria.mallya.view.injection.EditInjectionActivity
import com.dortaria.mallya.view.injection.InjectionPenChoiceActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.pdf.PdfReportSettingsActivity
import com.dortaria.mallya.view.penchoice.PenChoiceListAdapter
import com.dortaria.mallya.view.penselectionundetermined.PenSelectionUndeterminedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Date

/** J8 (history), J9 (add), J10 (edit, delete) and J11 (undetermined drug), from the README's start to Home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class HomeInjectionsTest {

    private val run = AppRun()
    private val injections = InjectionRepository()

    /** Set-up state as the onboarding screens store it (France), then the start, up to Home. */
    private fun startAtHome(): AppRun {
        ApplicationRepository().apply { updateCountryCode("FRA"); setTermsOfUseAccepted(); setIsQuickStartAtLaunch(false) }
        run.start().waitFor(NavigationActivity::class.java)
        return run
    }

    private fun date(day: Int, hour: Int): Date = Calendar.getInstance().apply { set(2024, Calendar.MARCH, day, hour, 0, 0) }.time

    private fun store(day: Int, hour: Int, drugPk: String?, increments: Long = 4, priming: Boolean = false, doseSet: Boolean = true): Injection =
        if (drugPk != null) injections.addInjection(0, "CREATED", "CREATED", 0, date(day, hour), 0, increments, drugPk, true, priming, doseSet, false)!!
        else {
            // An injection from a pen whose drug is not known: the pen model comes from the pen, which is then forgotten.
            EasylogRepository().addEasylog("PEN1", "AA:BB:CC:DD:EE:FF", "42", "EASYLOGV3_SOLOSTAR")
            injections.addInjection(7, "42", "PEN1", 1, date(day, hour), 0, increments, null, true, priming, doseSet, false)!!
                .also { EasylogRepository().removeEasylog("PEN1") }
        }

    private fun history() = run.view<RecyclerView>(R.id.injectionsHistory)
    private fun adapter() = history().adapter as InjectionHistoryAdapter

    /** The row of the history list showing [injectionPk]. */
    private fun row(injectionPk: String): View {
        val list = history()
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { adapter().dataSet[list.getChildAdapterPosition(it)].injectionPk == injectionPk }
    }

    private var lastHistoryTap = 0L

    /** A tap on a history row; the list takes no second tap within a second (real time, its own Timer). */
    private fun tapHistory(injectionPk: String) {
        Thread.sleep((lastHistoryTap + 1100 - System.currentTimeMillis()).coerceAtLeast(0))
        tapRow(history(), row(injectionPk))
        lastHistoryTap = System.currentTimeMillis()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** The colour at the centre of a row's bubble: the drug's for an injection, grey-blue inside a priming's drop. */
    private fun bubbleCentre(row: View): Int {
        val bubble = row.findViewById<View>(R.id.bubbleView)
        val bitmap = Bitmap.createBitmap(bubble.width, bubble.height, Bitmap.Config.ARGB_8888)
        bubble.draw(Canvas(bitmap))
        return bitmap.getPixel(bubble.width / 2, bubble.height / 2)
    }

    /** A tap on a view, then a second of the clock, as a user's taps come (the app's buttons take one tap a second). */
    private fun tap(id: Int) = run.click(id).idle(1)

    private fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** A tap on a row of a list that reads touches (the history and the drug lists). */
    private fun tapRow(list: RecyclerView, row: View) {
        val y = (row.top + row.bottom) / 2f
        touch(list, MotionEvent.ACTION_DOWN, row.left + 10f, y)
        touch(list, MotionEvent.ACTION_UP, row.left + 10f, y)
        run.idle(1)
    }

    /** A tap on the row named [name] (a drug or a pen model header) of a drug list, scrolled into view first. */
    private fun tapDrug(listId: Int, name: String) {
        val list = run.view<RecyclerView>(listId)
        val position = (list.adapter as PenChoiceListAdapter).data.indexOfFirst { it.name == name }
        list.scrollToPosition(position)
        run.idle(1)
        tapRow(list, list.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Presses a dose button (a RepeatListener) for [seconds]; 0 is a short tap. */
    private fun press(id: Int, seconds: Long = 0) {
        val button = run.view<View>(id)
        touch(button, MotionEvent.ACTION_DOWN)
        run.idle(seconds)
        touch(button, MotionEvent.ACTION_UP)
        run.idle(1)
    }

    private fun doseText() = run.view<TextView>(R.id.incrementDosePickerText).text.toString()

    private fun dialogFragment(tag: String) = (run.activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    private fun pickDate(day: Int) {
        tap(R.id.dateSelector)
        val dialog = dialogFragment("datePicker").dialog as DatePickerDialog
        dialog.datePicker.updateDate(2024, Calendar.MARCH, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle(1)
    }

    private fun pickTime(hour: Int) {
        tap(R.id.timeSelector)
        val dialog = dialogFragment("timePicker").dialog as TimePickerDialog
        dialog.updateTime(hour, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle(1)
    }

    private fun picture(name: String) = run.picture(File("target/screens/home-injections/$name.png"))

    @Test
    fun homeListsTheStoredInjectionsByDayWithTheirKinds() {
        val dose = store(1, 8, "LANTUS", increments = 12)
        val priming = store(1, 20, "LANTUS", increments = 2, priming = true)
        val noDose = store(2, 7, "NOVORAPID", doseSet = false)
        val undetermined = store(2, 9, null)
        val deleted = store(2, 10, "LANTUS").apply { setDeleted(); injections.updateInjection(this) }
        startAtHome()
        picture("history")

        assertEquals(listOf(dose, priming, noDose, undetermined).map { it.injectionPk }, adapter().dataSet.map { it.injectionPk })
        assertFalse(adapter().dataSet.any { it.injectionPk == deleted.injectionPk })
        // One day header each, above the day's latest injection.
        assertEquals(listOf(priming.injectionPk, undetermined.injectionPk), adapter().dayFirstInjections)
        assertEquals("12 U", text(row(dose.injectionPk), R.id.injectionDose) + text(row(dose.injectionPk), R.id.injectionFormat))
        assertEquals("", text(row(priming.injectionPk), R.id.injectionDose))
        assertEquals(dose.drug!!.colorInt, bubbleCentre(row(dose.injectionPk)))
        assertEquals(run.activity.getColor(R.color.grayBlue), bubbleCentre(row(priming.injectionPk)))
        assertTrue(text(row(priming.injectionPk), R.id.primingTextView).isNotEmpty())
        val context = run.activity
        assertTrue(text(row(noDose.injectionPk), R.id.doseNotRecordedOrDrugUndeterminedTextView)
            .startsWith(context.getString(R.string.home_injection_unknownDose)))
        assertTrue(text(row(undetermined.injectionPk), R.id.doseNotRecordedOrDrugUndeterminedTextView)
            .startsWith(context.getString(R.string.home_injection_drugUndertermined)))
        assertEquals(View.GONE, run.view<View>(R.id.emptyListTextView).visibility)
    }

    @Test
    fun aDrawnBubbleGivenAnotherDrugOrPrimingIsDrawnAgain() {
        val dose = store(1, 8, "LANTUS")
        val priming = store(1, 20, "NOVORAPID", priming = true)
        startAtHome()
        val bubble = row(dose.injectionPk).findViewById<BubbleView>(R.id.bubbleView)
        bubbleCentre(row(dose.injectionPk))
        assertFalse(bubble.isDirty)
        bubble.setInjection(priming, true)
        assertTrue(bubble.isDirty)
    }

    @Test
    fun anEmptyHomeSaysSoAndItsButtonsOpenAddReportAndPairing() {
        startAtHome()
        assertEquals(View.VISIBLE, run.view<View>(R.id.emptyListTextView).visibility)

        tap(R.id.addButton).waitFor(AddInjectionActivity::class.java)
        tap(R.id.customBarBackButton).waitFor(NavigationActivity::class.java)
        tap(R.id.reportButton).waitFor(PdfReportSettingsActivity::class.java)
        tap(R.id.customBarBackButton).waitFor(NavigationActivity::class.java)
        run.view<View>(R.id.statusTitleEasylogA).findViewById<View>(R.id.easylogStatusButtonView).performClick()
        run.idle(1).waitFor(BeforePairingActivity::class.java)
    }

    /** The run: two injections added on different days, one edited, the other deleted, an undetermined one named. */
    @Test
    fun aRunAddsEditsDeletesAndNamesInjectionsAndHomeShowsEachResult() {
        val undetermined = store(1, 9, null)
        startAtHome()

        // J9: another drug through the drug list, the dose, a date and time in the past.
        tap(R.id.addButton).waitFor(AddInjectionActivity::class.java)
        tap(R.id.drugSelectionRow).waitFor(InjectionPenChoiceActivity::class.java)
        tapDrug(R.id.listViewFragment, "Lantus")
        picture("drug")
        tap(R.id.validateButtonAddInjectionPenChoice).waitFor(AddInjectionActivity::class.java)
        assertEquals("Lantus", run.view<TextView>(R.id.drugTextView).text)
        repeat(3) { press(R.id.plusButton) }
        assertEquals("4 U", doseText())
        pickDate(2)
        pickTime(8)
        picture("add")
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        val first = adapter().dataSet.last()
        assertEquals(listOf("LANTUS", "CREATED"), listOf(first.drug!!.drugPk, first.easylogUniqueId))
        assertEquals(date(2, 8).time / 60_000, first.date!!.time / 60_000) // seconds are those of the screen's start
        assertEquals(4L, first.incrementsSet)
        assertTrue(first.isComplete && !first.isPriming && first.hasIncrementSet)

        // The default drug, today.
        tap(R.id.addButton).waitFor(AddInjectionActivity::class.java)
        press(R.id.plusButton)
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        val second = adapter().dataSet.last()
        assertEquals("INSULATARD", second.drug!!.drugPk)
        assertEquals(3, adapter().dayFirstInjections.size)
        picture("added")

        // J10: the dose of the first one.
        tapHistory(first.injectionPk)
        run.waitFor(EditInjectionActivity::class.java)
        repeat(2) { press(R.id.plusButton) }
        picture("edit")
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        assertEquals("6 U", text(row(first.injectionPk), R.id.injectionDose) + text(row(first.injectionPk), R.id.injectionFormat))
        assertEquals(6L, injections.getInjection(first.injectionPk)!!.incrementsSet)
        assertEquals(4L, injections.getInjection(first.injectionPk)!!.injectionBackup!!.getIncrementsSet())

        // J10: the second one deleted.
        tapHistory(second.injectionPk)
        run.waitFor(EditInjectionActivity::class.java)
        tap(R.id.deleteButtonContainer)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle(1).waitFor(NavigationActivity::class.java)
        assertFalse(adapter().dataSet.any { it.injectionPk == second.injectionPk })
        assertTrue(injections.getInjection(second.injectionPk)!!.isDeleted)

        // J11: the drug of the undetermined one.
        tapHistory(undetermined.injectionPk)
        run.waitFor(PenSelectionUndeterminedActivity::class.java)
        picture("undetermined")
        tapDrug(R.id.penSelectionListView, "Toujeo")
        run.waitFor(NavigationActivity::class.java)
        assertEquals("", text(row(undetermined.injectionPk), R.id.doseNotRecordedOrDrugUndeterminedTextView))
        assertEquals("TOUJEO", injections.getInjection(undetermined.injectionPk)!!.drug!!.drugPk)
        picture("home")
    }

    @Test
    fun addRefusesFutureDatesKeepsTheDoseUpToTheDrugsMaximumAndHomeScrollsToTheAddedInjectionAndBackToTop() {
        val recent = (10..20).map { store(it, 8, "LANTUS") }
        startAtHome()
        tap(R.id.addButton).waitFor(AddInjectionActivity::class.java)
        pickDate(40) // April 9, 2024
        assertEquals(date(40, 0).time / 86_400_000, run.waitFor(AddInjectionActivity::class.java).selectedDate.timeInMillis / 86_400_000)
        // The calendar offers no day after today.
        tap(R.id.dateSelector)
        val maxDate = (dialogFragment("datePicker").dialog as DatePickerDialog).datePicker.maxDate
        assertTrue(maxDate <= System.currentTimeMillis() && maxDate > System.currentTimeMillis() - 60_000)
        dialogFragment("datePicker").dismiss()

        // Held, "+" repeats up to Insulatard's 60 U and no further.
        press(R.id.plusButton, seconds = 8)
        assertEquals("60 U", doseText())
        // "-" at 1 U leaves the dose to be specified.
        press(R.id.minusButton, seconds = 8)
        assertEquals("?", doseText())
        press(R.id.plusButton)
        assertEquals("1 U", doseText())

        // Back on Home, the list shows the injection added below the newest ones.
        pickDate(1)
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        run.idle(2)
        val added = adapter().dataSet.first()
        assertEquals(recent.size + 1, adapter().dataSet.size)
        row(added.injectionPk)
        // Away from the newest, "back to top" slides in and brings them back.
        assertEquals(0f, run.view<View>(R.id.backToTopButton).translationX)
        tap(R.id.backToTopButton).idle(2)
        row(recent.last().injectionPk)
        assertEquals(1000f, run.view<View>(R.id.backToTopButton).translationX)
    }

    @Test
    fun editSavesOnlyAfterAChangeKeepsTheFirstBackupAndDeletesOnlyOnceConfirmed() {
        val injection = store(1, 8, "LANTUS")
        startAtHome()
        tapHistory(injection.injectionPk)
        run.waitFor(EditInjectionActivity::class.java)
        assertFalse(run.view<Button>(R.id.addInjectionButton).isEnabled)
        tap(R.id.primingConstraint)
        assertTrue(run.view<Button>(R.id.addInjectionButton).isEnabled)
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        assertTrue(injections.getInjection(injection.injectionPk)!!.isPriming)
        assertTrue(InjectionBackupRepository().injectionBackupExist(injection.injectionPk))

        // A second edit keeps the backup of the original.
        tapHistory(injection.injectionPk)
        run.waitFor(EditInjectionActivity::class.java)
        press(R.id.plusButton)
        tap(R.id.addInjectionButton).waitFor(NavigationActivity::class.java)
        val stored = injections.getInjection(injection.injectionPk)!!
        assertEquals(5L, stored.incrementsSet)
        assertEquals(4L, stored.injectionBackup!!.getIncrementsSet())
        assertFalse(stored.injectionBackup!!.isPriming())

        // Delete asks first; the dialog cannot be cancelled and Cancel keeps the injection.
        tapHistory(injection.injectionPk)
        run.waitFor(EditInjectionActivity::class.java)
        tap(R.id.deleteButtonContainer)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        run.idle(1)
        assertTrue(run.activity is EditInjectionActivity)
        assertFalse(injections.getInjection(injection.injectionPk)!!.isDeleted)
    }

    @Test
    fun theUndeterminedDrugListIgnoresTapsOnItsHeader() {
        val undetermined = store(1, 9, null)
        startAtHome()
        tapHistory(undetermined.injectionPk)
        run.waitFor(PenSelectionUndeterminedActivity::class.java)
        tapDrug(R.id.penSelectionListView, "SoloStar")
        assertTrue(run.activity is PenSelectionUndeterminedActivity)
        assertTrue(injections.getInjection(undetermined.injectionPk)!!.isUnderterminedDose())
    }
}
