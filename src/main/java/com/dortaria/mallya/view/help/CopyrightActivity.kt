package com.dortaria.mallya.view.help

import android.os.Bundle
import android.webkit.WebView
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.viewmodel.help.HelpViewModel

class CopyrightActivity : DortariaActivity<HelpViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_copyright)
        appBarBackTitle = getString(R.string.report_settings_appBarBackTitle)
        appBarTitle = getString(R.string.settings_copyright)
        setUpAppBar()
        val copyrightWebView = findViewById<WebView>(R.id.copyrightWebView)
        // Passing null as the theme resolves the colour without theme attributes. The view is
        // given this background before the page loads.
        copyrightWebView.setBackgroundColor(resources.getColor(R.color.darkGrey,null))
        // The two strings are joined with no separator, so the first must end exactly where the
        // second begins.
        val copyrightLink = getString(R.string.copyright_link) +
                getString(R.string.config_assetsCopyrightFile)
        copyrightWebView.loadUrl(copyrightLink)
    }


}
