package com.dortaria.mallya.viewmodel.help

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dortaria.mallya.exception.dortaria.MarketNotDefinedException
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.utils.DortariaSharedPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * ViewModel class for the help screen.
 *
 * @param applicationRepository Repository used to get information from the application
 * @param easylogRepository Repository used to get information regarding the easylogs
 * @param application Application Context
 */
class HelpViewModel(
    private val applicationRepository: IApplicationRepository,
    private val easylogRepository: IEasylogRepository,
    application: Application
) : AndroidViewModel(application) {

    // Value of tracking checkBox. True if activated
    private val mTrackingEnabled = MutableLiveData<Boolean>()

    /**
     * Value of tracking checkBox. True if activated
     */
    val trackingEnabled: LiveData<Boolean>
        get() = mTrackingEnabled

    // Whether a dialog should be displayed
    private val mDisplayDialog = MutableLiveData<Boolean>()
    val displayDialog: LiveData<Boolean>
        get() = mDisplayDialog

    // Country code of user market
    val countryCode: String

    /**
     * Both LiveData values are posted, not set, so observers see them only once the main thread
     * handles the posts.
     */
    init {
        // Get the application object from repository
        val application = applicationRepository.getApplication()!!

        // Init trackingEnabled from application
        mTrackingEnabled.postValue(application.isTrakingEnabled)

        // No display of dialog at the beginning
        mDisplayDialog.postValue(false)
        // A missing country code throws here, so the ViewModel cannot be built until a market is
        // set, even though the values above were already posted.
        countryCode = application.countryCode ?: throw MarketNotDefinedException("Market Not Defined")
    }

    /**
     * Set tracking enabled. When tracking is deactivated, the dialog is requested.
     *
     * @param newTracking Value of the tracking checkBox. True if activated
     */
    fun setTrackingEnabled(newTracking: Boolean) {
        // Set tracking value into application repository
        applicationRepository.setTrackingEnabled(newTracking)

        // Update trackingEnabled LiveData
        mTrackingEnabled.postValue(newTracking)

        // With firebase instance, activate or not the collection of data when the tracking value is changed into checkbox
        FirebaseAnalytics.getInstance(getApplication()).setAnalyticsCollectionEnabled(newTracking)
        // Crashlytics collection follows the checkbox together with Analytics, so turning tracking
        // off stops both.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(newTracking)

        // If tracking is deactivated, reset tracking data and post displayDialog value to true
        if(!newTracking) {
            // Analytics data already collected on the device is reset only when tracking is
            // switched off.
            FirebaseAnalytics.getInstance(getApplication()).resetAnalyticsData()
            // Nothing here posts false again, so once the dialog is requested the flag stays true
            // for this ViewModel.
            mDisplayDialog.postValue(true)
        }

        // Update tracking with boolean newTracking value into dortaria shared preferences
        DortariaSharedPreferences(getApplication()).tracking = newTracking
    }
}
