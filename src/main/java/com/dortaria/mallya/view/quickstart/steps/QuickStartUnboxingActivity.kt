/*
 * Shows the unboxing quick-start screen as a single video step, then opens the summary screen
 * instead of a numbered step. onCreate runs the VideoStepActivity setup and measures the unboxing
 * clip with computeVideoTime. It builds one Step spanning 0 to that value with key 0, then passes
 * the labels, the same clip and the step list to setUpStepResources before wiring the next button.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.view.quickstart.utils.Step
import com.dortaria.mallya.view.quickstart.utils.VideoStepActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class QuickStartUnboxingActivity : VideoStepActivity<QuickStartActivityViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val unboxingTime = computeVideoTime(R.raw.qs_unboxing)
        val stepArray = listOf(
            Step(
                getString(R.string.quickstart_stepUnboxing_partOne),
                0,
                unboxingTime,
                0
            )
        )

        this.setUpStepResources(
            getString(R.string.quickstart_stepUnboxing_backLabel),
            getString(R.string.quickstart_stepUnboxing_title),
            getString(R.string.quickstart_stepUnboxing_bottomLabel),
            R.raw.qs_unboxing,
            stepArray
        )
        // The click branch compares the clicked view's id with the id of the button looked up
        // again, then starts the summary activity through the base class.
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener { view ->
            when (view.id) {
                findViewById<ConstraintLayout>(R.id.nextButton).id -> {
                    val intent =
                        Intent(applicationContext, QuickStartStepSummaryActivity::class.java)
                    launchNextQuickStartActivityStep(intent)
                }
            }
        }

    }

}
