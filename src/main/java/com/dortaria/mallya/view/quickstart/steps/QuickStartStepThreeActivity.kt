/*
 * Shows the calibration quick-start screen as a single video step, then moves on to step four.
 * onCreate first lets the VideoStepActivity base set itself up. It then measures the clip with
 * computeVideoTime and builds one Step spanning 0 to that value. It passes the labels, the same
 * raw clip and the step list to setUpStepResources, and only then wires the next button.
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

class QuickStartStepThreeActivity : VideoStepActivity<QuickStartActivityViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Computed from the same raw resource that is handed to setUpStepResources, so the step's
        // end time and the clip agree.
        val calibrationTime = computeVideoTime(R.raw.qs_calibration_1_2)

        val stepArray = listOf(
            Step(
                getString(R.string.quickstart_stepThree_partOne),
                0,
                calibrationTime,
                0
            )
        )

        this.setUpStepResources(
            getString(R.string.quickstart_stepThree_backLabel),
            getString(R.string.quickstart_stepThree_title),
            getString(R.string.quickstart_stepThree_bottomLabel),
            R.raw.qs_calibration_1_2,
            stepArray
        )

        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener { view ->
            when (view.id) {
                findViewById<ConstraintLayout>(R.id.nextButton).id -> {
                    val intent =
                        Intent(applicationContext, QuickStartStepFourActivity::class.java)
                    launchNextQuickStartActivityStep(intent)
                }
            }
        }

    }

}
