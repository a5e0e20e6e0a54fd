/*
 * The final video step of the quick start plays the pairing video with one text step. On the next
 * button it either opens PairingActivity for the first free slot from the view model or returns
 * home. The bottom label is chosen once at creation, but the slot is looked up again on each
 * click, so the two can disagree if slots change in between.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.view.pairing.PairingActivity
import com.dortaria.mallya.view.quickstart.utils.Step
import com.dortaria.mallya.view.quickstart.utils.VideoStepActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class QuickStartStepNineActivity : VideoStepActivity<QuickStartActivityViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoTime = computeVideoTime(R.raw.qs_pairing)
        // Label 1 is used when a free slot exists at creation, and label 2 when getFirstFreeSlot()
        // returns null.
        val exampleLabel =
            if (viewModel.getFirstFreeSlot() != null) getString(R.string.quickstart_stepNine_bottomLabel1) else getString(
                R.string.quickstart_stepNine_bottomLabel2
            )
        val steps = listOf(
            Step(
                getString(R.string.quickstart_stepNine_partOne),
                videoTime = videoTime
            ),
        )
        setUpStepResources(
            getString(R.string.quickstart_stepNine_backLabel),
            getString(R.string.quickstart_stepNine_title),
            exampleLabel,
            R.raw.qs_pairing,
            steps
        )
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                // This is called before the branch, so it runs whether the user goes on to pairing
                // or returns home.
                viewModel.setQuickStartSkipedForFutureLaunch()
                val slot = viewModel.getFirstFreeSlot()
                if (slot == null) {
                    returnHomeWithNoHistory()
                } else {
                    val pairingIntent = Intent(applicationContext, PairingActivity::class.java)
                    // The slot is passed as a Parcelable, so the object returned by
                    // getFirstFreeSlot() must implement it or the cast throws.
                    pairingIntent.putExtra("slot", slot as android.os.Parcelable)
                    // Forwards the flag from the intent that opened this step, using false when it
                    // is absent.
                    pairingIntent.putExtra("isComeFromNavigationActivity", intent.getBooleanExtra("isComeFromNavigationActivity", false))
                    pairingIntent.putExtra("isComeFromFullQuickStart", true)
                    startActivity(pairingIntent)
                }
            }
        }
    }
}
