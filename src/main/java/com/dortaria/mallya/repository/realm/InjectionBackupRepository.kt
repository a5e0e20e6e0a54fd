/*
 * Reports whether an InjectionBackup with the given injectionPk is stored, opening and closing its
 * own Realm instance for the query.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.InjectionBackup
import com.dortaria.mallya.repository.IInjectionBackupRepository

import io.realm.Realm

class InjectionBackupRepository : IInjectionBackupRepository {

    override fun injectionBackupExist(injectionPk: String): Boolean {
        var realm: Realm? = null
        return try {
            realm = Realm.getDefaultInstance()

            // Only existence is checked, so no object is copied out before the close.
            realm.where(InjectionBackup::class.java)
                .equalTo("injectionPk", injectionPk)
                .findFirst() != null

        } finally {
            realm?.close()
        }
    }

}
