/*
 * Sets up application-wide services once at process start: Firebase, the shared resources holder,
 * crash handling, the database, analytics, the remote-config update checker and Bluetooth. The
 * order in onCreate matters, because each later step relies on an earlier one.
 */
package com.dortaria.mallya.utils

import android.app.Application
import com.dortaria.mallya.database.DatabaseManager
import com.dortaria.mallya.eventmanager.Ble
import com.dortaria.mallya.exception.DortariaExceptionHandler
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class MallyaApplication : Application() {
    companion object {
        /**
         * Assigned in onCreate, so reading it before the application has been created throws.
         */
        lateinit var res: AppRes
    }

    private lateinit var databaseManager: DatabaseManager
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var appUpdateChecker: AppUpdateChecker

    /**
     * Open so a subclass can supply a different checker, and it only works after onCreate has set
     * the field.
     */
    open fun appUpdateChecker(): AppUpdateChecker {
        return appUpdateChecker
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        res = AppRes(this)

        val thisApplication = this.applicationContext

        // Wrap the previous default handler so it still receives the exception
        Thread.setDefaultUncaughtExceptionHandler(
            DortariaExceptionHandler(
                thisApplication,
                Thread.getDefaultUncaughtExceptionHandler()
            )
        )

        val storedPreferences = DortariaSharedPreferences(this)

        // Crashlytics takes its switch from the stored preferences, while Analytics below reads
        // the repository's application record, so the two settings come from separate sources.
        val isFirebaseCrashlyticsEnabled =  storedPreferences.tracking

        // Set Firebase Crashlytics Policy
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isFirebaseCrashlyticsEnabled)

        // The database is started here, before the repository is queried a few lines below.
        databaseManager = DatabaseManager(thisApplication, this.assets)
        databaseManager.start()

        val applicationRepository: IApplicationRepository = ApplicationRepository()

        // Init Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The non-null assertion expects the repository to already hold an application record, and
        // startup fails if it holds none.
        firebaseAnalytics.setAnalyticsCollectionEnabled(
            applicationRepository.getApplication()!!.isTrakingEnabled
        )

        // Firebase Remote Config Update Checker
        appUpdateChecker = FirebaseRemoteConfigService(this)

        // Initialize Bluetooth before activity
        Ble.getInstance().load(thisApplication)
    }
}
