/*
 * This quick start step plays the qs_assemble_2_4 video with one text step. On the next button it
 * passes an intent for QuickStartStepSevenActivity to launchNextQuickStartActivityStep.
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

class QuickStartStepSixActivity : VideoStepActivity<QuickStartActivityViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same raw resource id is read here for the time and passed below as the video.
        // Changing one without the other would pair a clip with another clip's time.
        val videoTime = computeVideoTime(R.raw.qs_assemble_2_4)
        val steps = listOf(
            Step(
                getString(R.string.quickstart_stepSix_partOne),
                videoTime = videoTime
            )
        )
        setUpStepResources(
            getString(R.string.quickstart_stepSix_backLabel),
            getString(R.string.quickstart_stepSix_title),
            getString(R.string.quickstart_stepSix_bottomLabel),
            R.raw.qs_assemble_2_4,
            steps
        )
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            // Only clicks whose view id equals nextButton's id lead to step seven.
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                val nextActivityIntent = Intent(applicationContext, QuickStartStepSevenActivity::class.java)
                super.launchNextQuickStartActivityStep(nextActivityIntent)
            }
        }
    }

}
