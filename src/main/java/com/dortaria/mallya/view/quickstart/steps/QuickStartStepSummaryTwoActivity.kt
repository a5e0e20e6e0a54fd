/*
 * The second summary screen shows a lightBlue help icon in the app bar that opens the FAQ. It also
 * shows a first description with the same icon inlined in the text, a second description, and a
 * button leading to QuickStartStepOneActivity. computeDescription builds the first description as
 * a spanned string so that the icon sits between two pieces of text.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class QuickStartStepSummaryTwoActivity : DortariaActivity<QuickStartActivityViewModel>() {
    /**
     * A single-space separator placed around the inline icon.
     */
    private val space = " "

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_two_quick_start)
        appBarBackTitle = getString(R.string.quickstart_summaryTwo_backLabel)
        appBarTitle = getString(R.string.quickstart_summaryTwo_title)
        findViewById<ImageView>(R.id.rightImageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.rightImageView).setImageResource(R.drawable.nav_help)
        // SRC_IN keeps the icon's shape and replaces its colours with lightBlue.
        findViewById<ImageView>(R.id.rightImageView).setColorFilter(
            ContextCompat.getColor(this, R.color.lightBlue),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<ImageView>(R.id.rightImageView).setSafeClickListener { showFAQ(it) }
        super.setUpAppBar()

        findViewById<TextView>(R.id.summaryTwoDescriptionFirst).text = computeDescription()
        findViewById<TextView>(R.id.summaryTwoSecondDescription).text =
            getString(R.string.quickstart_summaryTwo_partThree)
        findViewById<TextView>(R.id.nextButtonTextView).text =
            getString(R.string.quickstart_summaryTwo_bottomButton)
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                val nextActivityIntent = Intent(applicationContext, QuickStartStepOneActivity::class.java)
                super.launchNextQuickStartActivityStep(nextActivityIntent)
            }
        }
    }

    /**
     * Builds partOne, a space, a space carrying the icon as an ImageSpan, another space, then
     * partTwo. With partOne "Tap" and partTwo "for help", the result reads "Tap", a gap, the icon,
     * a gap, then "for help". If the drawable is null, only "Tap", one space and "for help"
     * remain.
     */
    private fun computeDescription(): SpannableStringBuilder {
        val descriptionBuilder = SpannableStringBuilder(getString(R.string.quickstart_summaryTwo_partOne)).append(space)
        val helpIcon: Drawable? =
            ContextCompat.getDrawable(applicationContext, R.drawable.nav_help)
        if (helpIcon != null) {
            DrawableCompat.setTint(
                helpIcon,
                ContextCompat.getColor(applicationContext, R.color.lightBlue)
            )
            // ImageSpan sizes and draws the drawable by its bounds, so the bounds are set to its
            // intrinsic size. Without this the drawable's bounds would stay empty.
            helpIcon.setBounds(
                0,
                0,
                helpIcon.intrinsicWidth,
                helpIcon.intrinsicHeight
            )
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the image span from spreading over text appended at
            // its edges, such as the trailing space and partTwo.
            descriptionBuilder.append(space, ImageSpan(helpIcon), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(space)
        }
        return descriptionBuilder.append(getString(R.string.quickstart_summaryTwo_partTwo))
    }
}
