/*
 * Entry screen of the quick start: a start button that fades through an animation resource and,
 * when tapped, opens the next screen. The destination depends on the
 * "isComeFromNavigationActivity" extra. The launch itself is handed to
 * launchNextQuickStartActivityStep from the base activity.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils

import androidx.constraintlayout.widget.ConstraintLayout

import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class MainQuickStartActivity : DortariaActivity<QuickStartActivityViewModel>(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_start)

        //Fade animation for Quickstart START button
        val startQSAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.quickstart_fade_button)
        // Passing false lets each added animation keep its own interpolator instead of sharing the
        // set's.
        val animSet = AnimationSet(false)
        animSet.apply {
            this.addAnimation(startQSAnimation)
        }
        this.findViewById<ConstraintLayout>(R.id.startQuickStartButton).animation = animSet

        this.findViewById<ConstraintLayout>(R.id.startQuickStartButton).setSafeClickListener(action = this::onClickOnStartButton)
    }

    internal fun onClickOnStartButton(v: View) {
        // Only clicks from the start button itself go on; clicks from any other view are ignored.
        if (v.id == this.findViewById<ConstraintLayout>(R.id.startQuickStartButton).id)
        {
            val intent = Intent(applicationContext, QuickStartUnboxingActivity::class.java)
            // With the extra true the user jumps to the step summary; otherwise, including when it
            // is absent, the flow begins at unboxing.
            super.launchNextQuickStartActivityStep(
                if (this.intent.getBooleanExtra("isComeFromNavigationActivity", false))
                    Intent(applicationContext, QuickStartStepSummaryActivity::class.java)
                else
                    intent
            )
        }
    }
}
