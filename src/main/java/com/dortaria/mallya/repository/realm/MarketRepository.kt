/*
 * Loads every Market from the default Realm and keeps only those whose canBeDisplayed returns
 * true. It returns them as detached copies and closes the realm afterwards.
 */
package com.dortaria.mallya.repository.realm

import com.dortaria.mallya.entity.Market
import com.dortaria.mallya.repository.IMarketRepository
import io.realm.Realm

class MarketRepository : IMarketRepository {
    override fun getMarketToDisplay(): List<Market> {
        val realm = Realm.getDefaultInstance()
        try {
            val markets = realm.where(Market::class.java).findAll()

            val marketToDisplay = ArrayList<Market>()
            markets.forEach {
                if (it.canBeDisplayed()) {
                    marketToDisplay.add(it)
                }
            }

            // Copies the managed objects so they stay readable after the realm closes.
            return realm.copyFromRealm(marketToDisplay)
        } finally {
            realm.close()
        }
    }
}
