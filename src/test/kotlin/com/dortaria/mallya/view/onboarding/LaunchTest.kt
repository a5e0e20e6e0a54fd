/*
 * Robolectric tests of launch routing. Each run starts the app either fresh or after setUpInstall
 * has written a finished onboarding, then checks which activity the splash hands over to and which
 * tab of NavigationActivity is shown.
 */
package com.dortaria.mallya.view.onboarding

import android.content.Intent
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.view.marketselection.MarketSelectionActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.navigation.NavigationActivity.TabState
import com.dortaria.mallya.view.splashscreen.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J1: the splash screen resumes where the set-up stopped.
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun aFreshInstallGoesFromTheSplashToTheMarketSelection() {
        val run = AppRun().start()
        assertTrue(run.activity is SplashActivity)
        // The splash screen stays up until idle(3) has advanced the clock, and only then moves on.
        run.idle(3)
        assertTrue(run.activity is MarketSelectionActivity)
    }

    @Test
    fun aSetUpInstallOpensTheHomeTab() {
        // setUpInstall stores the market, accepted terms and a finished quick start, and pairs one
        // pen, "1".
        setUpInstall("1")
        // waitFor is given 4 as a limit for reaching NavigationActivity.
        val home = AppRun().start().waitFor(NavigationActivity::class.java, 4)
        assertEquals(TabState.HOME_TAB_STATE, home.shownTab)
    }

    @Test
    fun navigationOpensTheTabNamedByTabIdToChange() {
        setUpInstall("1")
        val run = AppRun().start()
        val navigation = run.waitFor(NavigationActivity::class.java, 4)
        // A new intent to the running NavigationActivity carries the Help tab's id under
        // "tabIdToChange".
        navigation.startActivity(
            Intent(navigation, NavigationActivity::class.java).putExtra("tabIdToChange", TabState.HELP_TAB_STATE.id)
        )
        run.idle(1)
        // shownTab is the tab whose fragment is not hidden.
        assertEquals(TabState.HELP_TAB_STATE, (run.activity as NavigationActivity).shownTab)
    }
}
