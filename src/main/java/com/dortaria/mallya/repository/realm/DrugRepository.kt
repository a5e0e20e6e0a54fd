/*
 * Reads drugs from the Market whose marketPk equals the given country code and throws
 * EntityNotFoundException when that market is absent. It returns detached copies, so the results
 * remain usable after the Realm is closed.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.Market
import com.dortaria.mallya.entity.PenModel
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IDrugRepository

import io.realm.Realm

class DrugRepository : IDrugRepository {

    override fun getDrugs(penModels: List<PenModel>, countryCode: String): List<Drug> {

        var realm: Realm? = null

        try {
            realm = Realm.getDefaultInstance()
            val market = realm.where(Market::class.java).equalTo("marketPk", countryCode).findFirst() ?: throw EntityNotFoundException("Market not found")
            val penModelsPks = penModels.map { it.penModelPk }

            val drugs = market.drugs
            // Keeps drugs whose pen model key is among the given ones. An empty penModels list
            // yields an empty result, and a drug with no pen model throws through !!.
            return realm.copyFromRealm(drugs.filter { penModelsPks.contains(it.penModel!!.penModelPk) })
        } finally {
            realm?.close()
        }
    }

    override fun getDrugById(idDrug: String, countryCode: String): Drug? {
        val realm = Realm.getDefaultInstance()
        return try {
            val market = realm.where(Market::class.java).equalTo("marketPk", countryCode).findFirst()
                    ?: throw EntityNotFoundException("Market not found")

            // A linear scan of the market's drugs; an unknown id gives null rather than an
            // exception.
            val drug = market.drugs.firstOrNull { it.drugPk == idDrug }
            drug?.let {
                realm.copyFromRealm(it)
            }
        }finally {
            realm.close()
        }
    }
}
