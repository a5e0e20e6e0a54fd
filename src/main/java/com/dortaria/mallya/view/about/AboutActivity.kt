/*
 * Shows a list of title and content pairs for one device: it reads the back title and device id
 * from the launching intent, asks the view model to load them, and binds a new SimpleAdapter to
 * the list each time the observed list changes.
 */
package com.dortaria.mallya.view.about

import android.widget.ListView
import android.widget.SimpleAdapter
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.viewmodel.about.AboutViewModel
import android.os.Bundle

class AboutActivity : DortariaActivity<AboutViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        appBarBackTitle = intent.getStringExtra("backTitle")
        appBarTitle = getString(R.string.about_title)
        // Runs after setContentView and after both titles are set, because setUpAppBar finds the
        // bar views in this layout and reads the titles only once.
        setUpAppBar()

        val deviceId = intent.getStringExtra("deviceId")
        viewModel.loadEasylog(deviceId)
        viewModel.easylogInformations.observe(this) { informations ->
            val adapter = SimpleAdapter(
                this,
                informations,
                R.layout.about_item,
                arrayOf("title", "content"),
                intArrayOf(R.id.title, R.id.content)
            )
            findViewById<ListView>(R.id.listView).adapter = adapter
        }
    }
}
