/*
 * Builds the privacy settings from XML and ties a tracking checkbox to the view model in both
 * directions. The box's checked state follows the trackingEnabled LiveData, and user changes go to
 * setTrackingEnabled. When displayDialog emits true, an alert appears with an OK button that only
 * dismisses it. The privacy entry opens the view.privacy screen with a flag marking it as opened
 * from settings.
 */
package com.dortaria.mallya.view.help

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaPreferenceFragment
import com.dortaria.mallya.viewmodel.help.HelpViewModel

class PrivacyPreferenceFragment : DortariaPreferenceFragment<HelpViewModel>() {


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        super.onCreatePreferences(savedInstanceState, rootKey)
        setPreferencesFromResource(R.xml.pref_more_privacy, rootKey)

        val privacy: Preference? = findPreference("privacy")
        val trakingEnabled: CheckBoxPreference? = findPreference("trakingEnabled")

        privacy!!.setOnPreferenceClickListener {
            val intent = Intent(activity, com.dortaria.mallya.view.privacy.PrivacyActivity::class.java)
            intent.putExtra("privacyFromSettings", true)
            requireActivity().startActivity(intent)
            true
        }

        // Setting isChecked in code does not call the preference change listener. Updates from the
        // view model therefore do not loop back into setTrackingEnabled.
        viewModel.trackingEnabled.observe(this, Observer<Boolean>{it->
            trakingEnabled!!.isChecked= it
        })

        // Only a true value shows the dialog and false does nothing, so the view model decides
        // when it appears.
        viewModel.displayDialog.observe(this,{ it ->
            if(it) { AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.settings_privacy_tracking_restartAlert_title)
                .setMessage(R.string.settings_privacy_tracking_restartAlert_message)
                .setNeutralButton(getString(R.string.common_ok), { _, _ ->
                })
                .show()
            }
        })

        // CheckBoxPreference passes its new state as a Boolean. Returning true lets the checkbox
        // keep that state; returning false would reject the change.
        trakingEnabled!!.setOnPreferenceChangeListener{_, newValue ->
            viewModel.setTrackingEnabled(newValue as Boolean)
            true
        }


    }


}
