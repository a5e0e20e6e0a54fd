/*
 * This quick start step plays the qs_assemble_3_4 video with one text step. On the next button it
 * hands an intent for QuickStartStepHeightActivity to launchNextQuickStartActivityStep, and it
 * follows QuickStartStepSixActivity in the chain.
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

class QuickStartStepSevenActivity : VideoStepActivity<QuickStartActivityViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoTime = computeVideoTime(R.raw.qs_assemble_3_4)
        val steps = listOf(
            Step(
                getString(R.string.quickstart_stepSeven_partOne),
                videoTime = videoTime
            )
        )
        // Arguments go in the order back label, title, bottom label, video resource, steps. The
        // third slot takes a bottom-label string here, where QuickStartStepOneActivity passes its
        // bottom-button string.
        setUpStepResources(
            getString(R.string.quickstart_stepSeven_backLabel),
            getString(R.string.quickstart_stepSeven_title),
            getString(R.string.quickstart_stepSeven_bottomLabel),
            R.raw.qs_assemble_3_4,
            steps
        )
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                // The intent only names the target class and carries no extras from this step.
                val nextActivityIntent = Intent(applicationContext, QuickStartStepHeightActivity::class.java)
                super.launchNextQuickStartActivityStep(nextActivityIntent)
            }
        }
    }

}
