/*
 * Realm-backed access to the Application record, which is always the first one a query finds. Each
 * method opens the default Realm, works on it, and closes it in finally, so the instance is
 * released even when an exception escapes. Reads return a detached copy. Writes change one field
 * inside executeTransaction, so each change is committed as a unit.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.Application
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IApplicationRepository

import io.realm.Realm

class ApplicationRepository : IApplicationRepository {
    
    override fun getApplication(): Application? {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val application = realm.where(Application::class.java).findFirst()
            checkApplication(application)
            // copyFromRealm detaches the object, so callers can still read it after the close in
            // finally. The !! is reached only after checkApplication has passed.
            return realm.copyFromRealm(application!!)
        } finally {
            realm?.close()
        }
    }

    /**
     * Throws EntityNotFoundException when no Application row exists, so getApplication returns a
     * record or throws and never returns null.
     */
    private fun checkApplication(application: Application?) {
        if (application == null) {
            throw EntityNotFoundException("Application not found")
        }
    }

    override fun setTermsOfUseAccepted() {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                        val application = it.where(Application::class.java).findFirst()
                        checkApplication(application)
                        // Acceptance copies the current lastTermsOfUseVersion into
                        // lastTermsOfUseAcceptedVersion, so the two values match afterwards.
                        application!!.lastTermsOfUseAcceptedVersion = application.lastTermsOfUseVersion
                    }
        } finally {
            realm?.close()
        }
    }

    override fun setIsQuickStartAtLaunch(isQuickStartAtLaunch: Boolean) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                        val application = it.where(Application::class.java).findFirst()
                        checkApplication(application)
                        application!!.isQuickStartAtLaunch = isQuickStartAtLaunch
                    }
        } finally {
            realm?.close()
        }
    }

    override fun setTrackingEnabled(newTracking: Boolean) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                val application = it.where(Application::class.java).findFirst()
                checkApplication(application)
                application!!.isTrakingEnabled = newTracking
            }
        } finally {
            realm?.close()
        }
    }

    override fun updateCountryCode(marketPk: String) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                val application = it.where(Application::class.java).findFirst()
                checkApplication(application)
                // The market key is stored as the country code exactly as given, without checking
                // that a matching Market exists.
                application!!.countryCode = marketPk
            }
        } finally {
            realm?.close()
        }
    }
    
}
