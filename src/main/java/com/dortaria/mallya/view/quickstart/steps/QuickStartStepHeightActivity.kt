/*
 * Shows one video as a single quick start step, then opens QuickStartStepNineActivity. Labels,
 * video and step list go to setUpStepResources in VideoStepActivity. The next button passes its
 * intent on to launchNextQuickStartActivityStep.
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

class QuickStartStepHeightActivity : VideoStepActivity<QuickStartActivityViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The only Step runs from 0 to the end of the clip as measured by computeVideoTime on the
        // same raw resource given as videoId.
        val steps = listOf(
            Step(
                stepString = getString(R.string.quickstart_stepHeight_partOne),
                startTime = 0,
                endTime = computeVideoTime(R.raw.qs_assemble_4_4),
                stepKey = 0
            ),
        )

        super.setUpStepResources(
            backLabel = getString(R.string.quickstart_stepHeight_backLabel),
            title = getString(R.string.quickstart_stepHeight_title),
            bottomLabel = getString(R.string.quickstart_stepHeight_bottomLabel),
            videoId = R.raw.qs_assemble_4_4,
            steps = steps
        )

        this.findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener(action = {v ->
            if (v.id == this.findViewById<ConstraintLayout>(R.id.nextButton).id) {
                val intent = Intent(applicationContext, QuickStartStepNineActivity::class.java)
                super.launchNextQuickStartActivityStep(intent)
            }
        })
    }
}
