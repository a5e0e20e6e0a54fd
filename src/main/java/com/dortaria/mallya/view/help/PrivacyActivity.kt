/*
 * Sets the privacy layout and the app bar titles. The titles are assigned before setUpAppBar is
 * called, the same order every help screen here uses.
 */
package com.dortaria.mallya.view.help

import android.os.Bundle
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.viewmodel.help.HelpViewModel

class PrivacyActivity : DortariaActivity<HelpViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_privacy)
        appBarBackTitle = getString(R.string.report_settings_appBarBackTitle)
        appBarTitle = getString(R.string.settings_privacy_privacy)
        setUpAppBar()
    }
}
