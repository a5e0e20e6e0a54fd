/*
 * Shows the about screen. After the app bar is set up, three text views are filled: the installed
 * version name from the package manager, the country code held by the view model, and a year-month
 * string formatted from a fixed timestamp.
 */
package com.dortaria.mallya.view.help

import android.os.Bundle
import android.widget.TextView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.viewmodel.help.HelpViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AboutAppActivity : DortariaActivity<HelpViewModel>(){


    /**
     * The pattern keeps only the year and month, with the device's default locale, so the day and
     * time in the timestamp never appear.
     */
    private val dateFormat = SimpleDateFormat(
        "yyyy-MM",
        Locale.getDefault()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        appBarBackTitle = getString(R.string.common_back)
        appBarTitle = getString(R.string.settings_about)
        setUpAppBar()
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersionName: String? = packageInfo.versionName
        val appVersionNumber: TextView = findViewById(R.id.app_version_number)
        appVersionNumber.text = getString(R.string.settings_about_version_content,currentVersionName)
        val countryCode: TextView = findViewById(R.id.countryCode)
        countryCode.text= viewModel.countryCode
        // These are fixed epoch milliseconds, so the shown date is the same on every run and does
        // not follow the install or the current time.
        val epochDate = 1661769556292L
        val date = Date(epochDate)
        val appVersionDate: TextView = findViewById(R.id.appVersionDate)
        appVersionDate.text = dateFormat.format(date)
    }
}
