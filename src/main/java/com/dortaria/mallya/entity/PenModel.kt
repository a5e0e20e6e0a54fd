/*
 * Describes a pen model stored in Realm, keyed by a model string, with its name, brand and a list
 * of UUID strings.
 */
package com.dortaria.mallya.entity

import com.dortaria.mallya.R

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class PenModel: RealmObject{
    @PrimaryKey
    @Required
    var penModelPk: String = ""
        private set
    @Required
    var name: String = ""
        private set
    @Required
    var brand: String = ""
        private set
    @Required
    var metasUUID: RealmList<String> = RealmList()
        private set

    constructor() : super() {}

    constructor(modelKey : String, name: String, brand: String, metasUUID: List<String>) : this() {
        penModelPk = modelKey
        this.name = name
        this.brand = brand
        this.metasUUID = RealmList()
        this.metasUUID.addAll(metasUUID)
    }

    /**
     * Gives a string resource id only for the three EASYLOGV3 keys listed, and null for any other
     * model, so callers must handle null.
     */
    val registeredSummary: Int?
        get() = when(penModelPk){
            "EASYLOGV3_SOLOSTAR" -> R.string.penSelection_topListSentence_solostar
            "EASYLOGV3_FLEXPEN" -> R.string.penSelection_topListSentence_flexPen
            "EASYLOGV3_KWIKPEN" -> R.string.penSelection_topListSentence_kwikPen
            else -> null
        }

}
