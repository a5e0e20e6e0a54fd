package com.dortaria.mallya.view.help

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaPreferenceFragment
import com.dortaria.mallya.view.quickstart.steps.MainQuickStartActivity
import com.dortaria.mallya.view.termsofuse.TermsActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.view.videoplayer.VideoPlayerActivity
import com.dortaria.mallya.viewmodel.help.HelpViewModel

class HelpPreferenceFragment : DortariaPreferenceFragment<HelpViewModel>(){

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        setPreferencesFromResource(R.xml.pref_help_settings, rootKey)

        // These keys must match those in pref_help_settings. A missing key yields null, and the !!
        // below then throws a NullPointerException while the screen is being created.
        val videoSwitchOnFirstTime : Preference? = findPreference("videoSwitchOnFirstTime")
        val videoCalibrationAfterError : Preference? = findPreference("videoCalibrationAfterError")
        val videoAssemblePen : Preference? = findPreference("videoAssemblePen")
        val videoPairing : Preference? = findPreference("videoPairing")
        val videoFactoryreset : Preference? = findPreference("videoFactoryreset")
        val readIfu : Preference? = findPreference("readIfu")
        val playQuickStart : Preference? = findPreference("playQuickStart")
        val privacy: Preference? = findPreference("privacy")
        val termsOfUse: Preference? = findPreference("termsOfUse")
        val copyright: Preference? = findPreference("copyright")
        val about: Preference? = findPreference("about")


        videoSwitchOnFirstTime!!.setSafeClickListener {
            onClickOnVideoPreference(R.raw.qs_switchon)
            true
        }

        videoCalibrationAfterError!!.setSafeClickListener {
            onClickOnVideoPreference(R.raw.help_calibration)
            true
        }

        videoAssemblePen!!.setSafeClickListener {
            onClickOnVideoPreference(R.raw.help_assemble)
            true
        }

        videoPairing!!.setSafeClickListener {
            onClickOnVideoPreference(R.raw.help_pairing)
            true
        }

        videoFactoryreset!!.setSafeClickListener {
            onClickOnVideoPreference(R.raw.help_factoryreset)
            true
        }

        readIfu!!.setSafeClickListener {
            onClickOnReadIFU()
            true
        }

        playQuickStart!!.setSafeClickListener {
            onClickOnPlayQuickStart()
            true
        }



        // TermsActivity receives termsOfUseFromSettings set to true.
        termsOfUse!!.setSafeClickListener {
            val intent = Intent(activity, TermsActivity::class.java)
            intent.putExtra("termsOfUseFromSettings", true)
            requireActivity().startActivity(intent)
            true
        }

        // This is the PrivacyActivity from this package, the screen with an app bar.
        // PrivacyPreferenceFragment opens a different PrivacyActivity from the view.privacy
        // package.
        privacy!!.setSafeClickListener {
            val intent = Intent(activity, PrivacyActivity::class.java)
            requireActivity().startActivity(intent)
            true
        }

        copyright!!.setSafeClickListener {
            val intent = Intent(activity, CopyrightActivity::class.java)
            requireActivity().startActivity(intent)
            true
        }

        about!!.setSafeClickListener {
            val intent = Intent(activity, AboutAppActivity::class.java)
            requireActivity().startActivity(intent)
            true
        }


    }
    /**
     * Any drawable the caller supplies is replaced with a transparent one, so dividers never show.
     */
    override fun setDivider(divider: Drawable?) {
        super.setDivider(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }
    /**
     * The requested height is ignored and 0 is always used.
     */
    override fun setDividerHeight(height: Int) {
        super.setDividerHeight(0)
    }

    private fun onClickOnVideoPreference (videoId : Int) {
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("videoFilePath", "android.resource://" + requireContext().packageName + "/" + videoId)
        startActivity(intent)
    }

    private fun onClickOnPlayQuickStart() {
        val intent = Intent(activity, MainQuickStartActivity::class.java)
        // The quick start activity receives isComeFromNavigationActivity set to true.
        intent.putExtra("isComeFromNavigationActivity", true)
        startActivity(intent)
    }

    /**
     * ACTION_VIEW hands the parsed URL to whichever installed app handles it. If no app can,
     * startActivity throws ActivityNotFoundException.
     */
    private fun onClickOnReadIFU() {
        val url = getString(R.string.ifu_web_link)
        val i = Intent(Intent.ACTION_VIEW)
        i.data=Uri.parse(url)
        startActivity(i)
    }


}
