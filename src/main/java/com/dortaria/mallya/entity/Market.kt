/*
 * Describes a market stored in Realm, with its key, its name and its drugs. The key alone drives
 * both helpers: one picks a flag drawable, and the other decides, by build flavor, whether the
 * market is shown.
 */
package com.dortaria.mallya.entity

import com.dortaria.mallya.BuildConfig
import com.dortaria.mallya.R

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class Market: RealmObject{
    @PrimaryKey
    @Required
    var marketPk: String = ""
        private set
    @Required
    var name: String = ""
        private set
    var drugs: RealmList<Drug> = RealmList()
        private set

    constructor() : super() {}

    /**
     * The drugs are copied into a new RealmList, because the field must be Realm's own list type.
     */
    constructor(marketPk : String, name: String, drugs: List<Drug>) : this() {
        this.marketPk = marketPk
        this.name = name
        this.drugs = RealmList()
        this.drugs.addAll(drugs)
    }

    /**
     * Any other key, including a lower-case "nld", falls back to the no-flag drawable.
     */
    fun getMarketFlag(): Int = when(marketPk){
        "FRA" -> R.drawable.flag_fra
        "GBR" -> R.drawable.flag_gbr
        "ITA" -> R.drawable.flag_ita
        "NAM" -> R.drawable.flag_nam
        "NLD" -> R.drawable.flag_nld
        "ROM" -> R.drawable.flag_rom
        "SWE" -> R.drawable.flag_swe
        "ZAF" -> R.drawable.flag_zaf
        else -> R.drawable.flag_noflag
    }

    /**
     * In the prod flavor only NLD, ROM, ZAF and NAM return true; in any other flavor every market
     * is shown.
     */
    fun canBeDisplayed(): Boolean{
        return if(BuildConfig.FLAVOR == "prod") {
            when (marketPk) {
                "FRA" -> false
                "GBR" -> false
                "ITA" -> false
                "NLD" -> true
                "ROM" -> true
                "SWE" -> false
                "ZAF" -> true
                "NAM" -> true
                else -> false
            }
        }else{
            true
        }
    }
}
