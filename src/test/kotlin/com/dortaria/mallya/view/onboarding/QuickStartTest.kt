/*
 * Robolectric tests of the quick-start tutorial, started either during onboarding or from the Help
 * tab. The screens list gives the expected order after Start, with each screen's clip and caption;
 * a zero marks a summary screen without a clip. The first test walks that list by tapping Next,
 * checks each clip's URI and caption, then checks Replay and the hand-off to pairing. The others
 * check that with two paired pens the Help path skips unboxing and ends at Home, and that a step
 * page rebuilt from its class and arguments shows its caption again.
 */
package com.dortaria.mallya.view.onboarding

import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.dortaria.mallya.R
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.navigation.NavigationActivity.TabState
import com.dortaria.mallya.view.pairing.PairingActivity
import com.dortaria.mallya.view.quickstart.steps.*
import com.dortaria.mallya.view.quickstart.utils.ScreenSlidePageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

// J5: the quick-start tutorial, during onboarding and from Help.
@RunWith(RobolectricTestRunner::class)
class QuickStartTest {

    // Each screen after Start, with its clip and caption (none for the two summaries).
    private val screens = listOf(
        Triple(QuickStartUnboxingActivity::class.java, R.raw.qs_unboxing, R.string.quickstart_stepUnboxing_partOne),
        Triple(QuickStartStepSummaryActivity::class.java, 0, 0),
        Triple(QuickStartStepSummaryTwoActivity::class.java, 0, 0),
        Triple(QuickStartStepOneActivity::class.java, R.raw.qs_switchon, R.string.quickstart_stepOne_partOne),
        Triple(QuickStartStepTwoActivity::class.java, R.raw.qs_charge, R.string.quickstart_stepTwo_partOne),
        Triple(QuickStartStepThreeActivity::class.java, R.raw.qs_calibration_1_2, R.string.quickstart_stepThree_partOne),
        Triple(QuickStartStepFourActivity::class.java, R.raw.qs_calibration_2_2, R.string.quickstart_stepFour_partOne),
        Triple(QuickStartStepFiveActivity::class.java, R.raw.qs_assemble_1_4, R.string.quickstart_stepFive_partOne),
        Triple(QuickStartStepSixActivity::class.java, R.raw.qs_assemble_2_4, R.string.quickstart_stepSix_partOne),
        Triple(QuickStartStepSevenActivity::class.java, R.raw.qs_assemble_3_4, R.string.quickstart_stepSeven_partOne),
        Triple(QuickStartStepHeightActivity::class.java, R.raw.qs_assemble_4_4, R.string.quickstart_stepHeight_partOne),
        Triple(QuickStartStepNineActivity::class.java, R.raw.qs_pairing, R.string.quickstart_stepNine_partOne),
    )

    /**
     * The shadow of the current screen's VideoView, read afresh on each access so it follows the
     * activity on screen.
     */
    private val AppRun.video: ShadowVideoView get() = shadowOf(view<VideoView>(R.id.quickstartVideoView))

    @Test
    fun theQuickStartShowsEachStepWithItsClipThenOpensPairingForSlotA() {
        chooseMarket(); acceptTerms()
        val run = AppRun(framesWithClock = true).start()
        run.waitFor(MainQuickStartActivity::class.java, 4)
        run.click(R.id.startQuickStartButton)
        // Each loop pass waits one idle step, then checks that the screen class matches the list
        // entry.
        for ((screen, clip, caption) in screens) {
            run.idle(1)
            assertEquals(screen, run.activity.javaClass)
            // Summary screens have 0 as clip and caption and skip these checks.
            if (clip != 0) {
                // The URI joins the application id with the raw resource id of the clip.
                assertEquals("android.resource://com.dortaria.mallya.prod/$clip", run.video.videoURIString)
                // Every caption has [PARAM1] replaced with the same inner string; captions without
                // the token are left unchanged.
                val text = run.activity.getString(caption).replace("[PARAM1]", run.activity.getString(R.string.quickstart_stepTwo_partInnerOne))
                assertEquals(text, run.view<TextView>(R.id.slideTextView).text.toString())
            }
            // Next is not tapped on step nine, so the Replay checks below run on that screen.
            if (screen != QuickStartStepNineActivity::class.java) run.click(R.id.nextButton)
        }

        // The clip ends: Replay shows; tapping it plays the clip again.
        run.video.onCompletionListener.onCompletion(null)
        // Ending the clip by calling its completion listener shows Replay.
        assertEquals(View.VISIBLE, run.view<View>(R.id.replayButton).visibility)
        run.click(R.id.replayButton)
        assertEquals(View.GONE, run.view<View>(R.id.replayButton).visibility)
        // Replay hides itself and restarts playback.
        assertEquals(ShadowVideoView.START, run.video.currentVideoState)

        // Next on step nine clears isQuickStartAtLaunch and opens PairingActivity for slot A.
        run.click(R.id.nextButton)
        assertFalse(stored.isQuickStartAtLaunch)
        val pairing = run.activity as PairingActivity
        assertEquals(EasylogSlot.A, pairing.intent.getParcelableExtra<EasylogSlot>("slot"))
        assertTrue(pairing.intent.getBooleanExtra("isComeFromFullQuickStart", false))
    }

    @Test
    fun fromHelpWithTwoPensTheQuickStartSkipsUnboxingAndEndsAtHome() {
        // Two pens are paired, which changes where the tutorial starts and ends.
        setUpInstall("1", "2")
        val run = AppRun(framesWithClock = true).start()
        run.waitFor(NavigationActivity::class.java, 4)
        run.tapHelpItem("playQuickStart").click(R.id.startQuickStartButton)
        // From Help the tutorial opens at the first summary, skipping unboxing.
        assertTrue(run.activity is QuickStartStepSummaryActivity)
        // Ten taps go from the first summary to step nine: the second summary, then steps one to
        // eight, then nine.
        repeat(10) { run.click(R.id.nextButton) }
        assertTrue(run.activity is QuickStartStepNineActivity)
        // With two pens, step nine's button shows the second label.
        assertEquals(run.activity.getString(R.string.quickstart_stepNine_bottomLabel2), run.view<TextView>(R.id.nextButtonTextView).text)
        run.click(R.id.nextButton)
        // The final Next returns to NavigationActivity with Home shown.
        assertEquals(TabState.HOME_TAB_STATE, (run.activity as NavigationActivity).shownTab)
    }

    @Test
    fun aStepPageIsReCreatedFromItsClassAndArgumentsWithItsCaption() {
        chooseMarket(); acceptTerms()
        val run = AppRun(framesWithClock = true).start()
        run.waitFor(MainQuickStartActivity::class.java, 4)
        val fragments = (run.click(R.id.startQuickStartButton).idle(1).activity as QuickStartUnboxingActivity).supportFragmentManager
        // Only one ScreenSlidePageFragment is on the unboxing screen.
        val page = fragments.fragments.single { it is ScreenSlidePageFragment }
        // What the fragment manager does when a rotation or a restored process re-creates the screen
        val again = fragments.fragmentFactory.instantiate(page.javaClass.classLoader!!, page.javaClass.name).apply { arguments = page.arguments }
        fragments.beginTransaction().add(again, "again").commitNow()
        // The rebuilt page shows the unboxing caption, so the caption comes from the arguments
        // alone.
        assertEquals(run.activity.getString(R.string.quickstart_stepUnboxing_partOne), again.requireView().findViewById<TextView>(R.id.slideTextView).text.toString())
    }
}
