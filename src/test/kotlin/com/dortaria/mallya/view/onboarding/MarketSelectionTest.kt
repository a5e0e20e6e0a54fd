/*
 * Robolectric tests of the market choice on a fresh install. Each test reaches
 * MarketSelectionActivity through marketSelection(), taps the second row (Nederland), confirms,
 * and answers the dialog. The answer decides whether the Application record gets a country code
 * and whether the app moves on to the terms.
 */
package com.dortaria.mallya.view.onboarding

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.marketselection.MarketSelectionActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J2: choose the market on a fresh install.
@RunWith(RobolectricTestRunner::class)
class MarketSelectionTest {

    /**
     * A fresh app run with nothing stored, so the splash leads to the market list.
     */
    private fun marketSelection() = AppRun().start().also { it.waitFor(MarketSelectionActivity::class.java, 4) }

    @Test
    fun validatingTheChosenMarketStoresItAndOpensTheTerms() {
        val run = marketSelection()
        val list = run.view<RecyclerView>(R.id.marketSelectionnListView)
        // Rows are read by child index, so only laid-out rows are listed.
        val rows = (0 until list.childCount).map(list::getChildAt)
        // The four markets appear in this order, each with the flag in the next assertion.
        assertEquals(listOf("Namibia", "Nederland", "România", "South Africa"), rows.map { it.findViewById<TextView>(R.id.itemTitle).text })
        assertEquals(
            listOf(R.drawable.flag_nam, R.drawable.flag_nld, R.drawable.flag_rom, R.drawable.flag_zaf),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.flagImage).drawable).createdFromResId }
        )
        // The confirm button stays disabled until a row is chosen.
        assertFalse(run.view<TextView>(R.id.confirmMarketSelectionButton).isEnabled)

        // Row 1 is Nederland, so the dialog message must name it.
        run.touchRow(R.id.marketSelectionnListView, 1)
        assertTrue(run.view<TextView>(R.id.confirmMarketSelectionButton).isEnabled)
        run.click(R.id.confirmMarketSelectionButton)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Nederland"))
        run.answer(DialogInterface.BUTTON_POSITIVE)

        // Accepting stores the code NLD.
        assertEquals("NLD", stored.countryCode)
        assertTrue(run.activity is TermsActivity)
    }

    @Test
    fun cancelStoresNothing() {
        val run = marketSelection().touchRow(R.id.marketSelectionnListView, 1).click(R.id.confirmMarketSelectionButton)
        // The neutral button dismisses the dialog without a choice.
        run.answer(DialogInterface.BUTTON_NEUTRAL)
        // The country code stays null and the list stays on screen.
        assertNull(stored.countryCode)
        assertTrue(run.activity is MarketSelectionActivity)
    }
}
