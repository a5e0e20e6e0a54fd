/*
 * Reads PenModel records from the default Realm instance and returns unmanaged copies made with
 * copyFromRealm, so the results stay usable after the realm is closed. Each method opens its own
 * realm and closes it in a finally block, so no realm outlives a call. The filtered variant loads
 * every record and matches them in memory.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IPenModelRepository
import io.realm.Realm

class PenModelRepository : IPenModelRepository {

    override fun getPenModels(): List<PenModel> {
        val realm = Realm.getDefaultInstance()

        try {
            return realm.where(PenModel::class.java)
                .findAll()
                .run { realm.copyFromRealm(this) }
        } finally {
            realm.close()
        }
    }

    override fun getPenModels(metasUUID: List<String>): List<PenModel> {
        val realm = Realm.getDefaultInstance()

        try {
            // A model is kept when any one of its metasUUID entries appears in the given list, so
            // an empty list yields an empty result.
            return realm.where(PenModel::class.java)
                .findAll()
                .filter { it.metasUUID.any(metasUUID::contains) }
                .run { realm.copyFromRealm(this) }
        } finally {
            realm.close()
        }
    }

    override fun getPenModelByKey(penModelPk: String): PenModel {
        val realm = Realm.getDefaultInstance()

        try {
            // findFirst gives null when no model has this key, which becomes
            // EntityNotFoundException; the realm is still closed by the finally block.
            return realm.where(PenModel::class.java)
                .equalTo("penModelPk", penModelPk)
                .findFirst()
                ?.run { realm.copyFromRealm(this) } ?: throw EntityNotFoundException("PenModel not found")
        } finally {
            realm.close()
        }
    }
}
