/*
 * Realm entity for app-wide settings: tracking and quick-start flags, a country code and
 * terms-of-use versions. Every instance shares one fixed primary key, so at most one row exists.
 */
package com.dortaria.mallya.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class Application : RealmObject() {
    @Required
    @PrimaryKey
    var applicationPk: String? = null
        private set
    var isTrakingEnabled: Boolean = false
    var countryCode: String? = null
    var isQuickStartAtLaunch = false
    var lastTermsOfUseAcceptedVersion: Long = 0
    var lastTermsOfUseVersion: Long = 0

    init {
        applicationPk = "APPLICATION"
    }
}
