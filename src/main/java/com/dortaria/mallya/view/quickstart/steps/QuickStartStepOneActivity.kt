/*
 * The first device step of the quick start plays the qs_switchon video beside one text step. When
 * the next button is pressed, it moves on to QuickStartStepTwoActivity.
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

class QuickStartStepOneActivity : VideoStepActivity<QuickStartActivityViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The computed time is given to the single Step, and the same raw resource is passed to
        // setUpStepResources, so both refer to one clip.
        val videoTime = computeVideoTime(R.raw.qs_switchon)
        val steps = listOf(
            Step(
                getString(R.string.quickstart_stepOne_partOne),
                videoTime = videoTime
            )
        )
        setUpStepResources(
            getString(R.string.quickstart_stepOne_backLabel),
            getString(R.string.quickstart_stepOne_title),
            getString(R.string.quickstart_stepOne_bottomButton),
            R.raw.qs_switchon,
            steps
        )
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            // The handler acts only when the clicked view carries nextButton's id.
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                val nextActivityIntent = Intent(applicationContext, QuickStartStepTwoActivity::class.java)
                super.launchNextQuickStartActivityStep(nextActivityIntent)
            }
        }
    }
}
