/*
 * Shows the charging quick-start screen as one video step whose text has the charger phrase in
 * bold and underlined, then moves on to step three. onCreate builds the styled text with
 * computeStepString and wraps it in a Step running from 0 to the clip time given by
 * computeVideoTime. It hands that Step, the labels and the same clip to setUpStepResources.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortaria.mallya.R
import com.dortaria.mallya.view.quickstart.utils.Step
import com.dortaria.mallya.view.quickstart.utils.VideoStepActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class QuickStartStepTwoActivity : VideoStepActivity<QuickStartActivityViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val chargeTime = computeVideoTime(R.raw.qs_charge)

        val stepArray = listOf(
            Step(
                computeStepString(),
                0,
                chargeTime,
                0
            )
        )

        this.setUpStepResources(
            getString(R.string.quickstart_stepTwo_backLabel),
            getString(R.string.quickstart_stepTwo_title),
            getString(R.string.quickstart_stepTwo_bottomButton),
            R.raw.qs_charge,
            stepArray
        )

        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener { view ->
            when (view.id) {
                findViewById<ConstraintLayout>(R.id.nextButton).id -> {
                    val intent =
                        Intent(applicationContext, QuickStartStepThreeActivity::class.java)
                    launchNextQuickStartActivityStep(intent)
                }
            }
        }
    }

    private fun computeStepString(): SpannableString {
        val charger = getString(R.string.quickstart_stepTwo_partInnerOne)
        val origin = getString(R.string.quickstart_stepTwo_partOne);
        // The offset is taken before the replacement. Because the phrase is inserted where the
        // placeholder began, the styled range starts at the same index. For example, origin "Plug
        // [PARAM1] in" with a 9-character phrase gives start 5 and end 14.
        val start = origin.indexOf("[PARAM1]")
        val end = start + charger.length
        val stepString: SpannableString =
            SpannableString(origin.replace("[PARAM1]", charger))
        stepString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        stepString.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return stepString
    }

}
