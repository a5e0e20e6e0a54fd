/*
 * Covers pen selection for a pen already paired when the app starts, with no drug yet. @Before
 * stores settings and an EF11 pen record, so the start lands on PenSelectionActivity. The tests
 * either tap through drug choice, confirmation and summary back to Navigation, or forget the pen.
 */
package com.dortaria.mallya.view.penselection

import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.DrugRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.PenModelRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PenSelectionTest {

    private val run = AppRun()
    private val penModel = PenModelRepository().getPenModels(listOf("EF11")).first()

    /** A pen paired before the last start, with no drug yet: the start opens PenSelection. */
    @Before
    fun pairedPenWithoutDrug() {
        ApplicationRepository().apply {
            updateCountryCode("FRA")
            setTermsOfUseAccepted()
            setIsQuickStartAtLaunch(false)
        }
        // Stores the pen with its id, address, registration id "1" and the EF11 model, and no
        // drug.
        EasylogRepository().addEasylog("665544332211", "C0:FF:EE:00:00:01", "1", penModel.penModelPk)
    }

    /** A finger's tap on the row (the list reads touches, not clicks). */
    private fun tapRow(position: Int) {
        val list = run.view<RecyclerView>(R.id.penSelectionListView)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's centre in list coordinates, which is what dispatchTouchEvent on the list
        // expects.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        // DOWN then UP at the same time and place, with no move between, so the list reads a tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, it, x, y, 0))
        }
        run.idle()
    }

    @Test
    fun aDrugOfThePensModelIsChosenConfirmedAndStored() {
        run.start().waitFor(PenSelectionActivity::class.java)
        val drugs = DrugRepository().getDrugs(listOf(penModel), "FRA").sortedBy { it.name }
        // The list has one row more than the drugs: tapping row 0 leaves PenSelection open, and
        // row 1 is the first drug by name.
        assertEquals(drugs.size + 1, run.view<RecyclerView>(R.id.penSelectionListView).adapter!!.itemCount)

        tapRow(0)
        assertTrue(run.activity is PenSelectionActivity)
        tapRow(1)
        run.waitFor(PenConfirmationActivity::class.java)
        run.click(R.id.penSelectionConfirmButton).waitFor(PenConfirmationSummaryActivity::class.java)
        run.click(R.id.validateButton).waitFor(NavigationActivity::class.java)

        // Row 1 was the first drug by name, so that drug is the one stored on the pen.
        assertEquals(drugs.first().drugPk, EasylogRepository().getEasylog("665544332211")!!.drug!!.drugPk)
    }

    @Test
    fun forgetRemovesThePen() {
        run.start().waitFor(PenSelectionActivity::class.java)
        run.click(R.id.forgetButton).waitFor(NavigationActivity::class.java)

        // Forget deletes the record outright, so getEasylog gives null.
        assertEquals(null, EasylogRepository().getEasylog("665544332211"))
    }
}
