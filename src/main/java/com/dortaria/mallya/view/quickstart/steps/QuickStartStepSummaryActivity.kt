/*
 * The first summary screen of the quick start inflates its layout and sets the app bar titles and
 * the start button text. When the button is pressed, it sends the user to
 * QuickStartStepSummaryTwoActivity.
 */
package com.dortaria.mallya.view.quickstart.steps

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel

class QuickStartStepSummaryActivity : DortariaActivity<QuickStartActivityViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_summary_quick_start);
        // Both titles are assigned before super.setUpAppBar() is called.
        appBarBackTitle = getString(R.string.quickstart_summary_backLabel)
        appBarTitle = getString(R.string.quickstart_summary_title)
        super.setUpAppBar()
        findViewById<TextView>(R.id.nextButtonTextView).text = getString(R.string.quickstart_summary_startButton)
        findViewById<ConstraintLayout>(R.id.nextButton).setSafeClickListener {
            if (it.id == findViewById<ConstraintLayout>(R.id.nextButton).id) {
                val nextActivityIntent = Intent(applicationContext, QuickStartStepSummaryTwoActivity::class.java)
                // Moves on through the base class's launchNextQuickStartActivityStep, as the video
                // steps do.
                super.launchNextQuickStartActivityStep(nextActivityIntent)
            }
        }
    }
}
