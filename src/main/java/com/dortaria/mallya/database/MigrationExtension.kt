/*
 * Helpers for Realm schema migrations that use the dynamic, string-keyed API. They create, look up
 * and remove Drug and Market objects and relink records when a drug is replaced. Lookups that use
 * !! throw when the target object is missing, so they assume the data the migration expects is
 * already there.
 */
package com.dortaria.mallya.database

import com.dortaria.mallya.entity.DrugType
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.RealmList

/**
 * Creates the Drug under the given primary key. secondaryColor is written only when it is
 * non-null, and the type is stored by its value.
 */
fun DynamicRealm.createDrug(drugPk:String, name: String, stepDose: Float, maxDose: Float, color: String, secondaryColor: String? = null, penModel: DynamicRealmObject, unit: String, type: DrugType): DynamicRealmObject {

    return this.createObject("Drug", drugPk).apply {
        this.set("name", name)
        this.set("stepDose", stepDose)
        this.set("maxDose", maxDose)
        this.set("color", color)
        secondaryColor?.let {
            this.set("secondaryColor", secondaryColor)
        }
        this.set("penModel", penModel)
        this.set("unit", unit)
        this.set("type", type.value)
    }
}

fun DynamicRealm.createMarket(marketPk: String, marketName: String, drugToSet: RealmList<DynamicRealmObject>): DynamicRealmObject {

    return this.createObject("Market", marketPk).apply {
        this.set("name", marketName)
        this.set("drugs", drugToSet)
    }
}

fun DynamicRealm.removeDrug(drugPk: String) {
    this.where("Drug").equalTo("drugPk", drugPk).findFirst()!!.deleteFromRealm()
}

/**
 * Unknown keys are skipped, and the result follows query order, not drugPkList order.
 */
fun DynamicRealm.getStoredDrugList(drugPkList: List<String>) : RealmList<DynamicRealmObject> {

    val drugList = this.where("Drug").findAll()
    val storedDrugList = RealmList<DynamicRealmObject>()
    drugList.forEach {
        if(drugPkList.contains(it.get("drugPk"))) storedDrugList.add(it)
    }
    return storedDrugList
}

fun DynamicRealm.getPenModel(penModelPk: String): DynamicRealmObject = this.where("PenModel").equalTo("penModelPk", penModelPk).findFirst()!!

fun DynamicRealm.addDrugInMarket(marketPk: String, drugsToAdd: RealmList<DynamicRealmObject>) {

    // transform visits every Market object, and only the matching one gets the drugs appended. It
    // does not check for duplicates.
    this.schema["Market"]!!.transform { market ->
        if (market.get<String>("marketPk") == marketPk) {
            val marketDrugs = market.getList("drugs")
            marketDrugs.addAll(drugsToAdd)
        }
    }
}

fun DynamicRealm.getCountryCode(): String? {

    // An Application object whose applicationPk is APPLICATION must exist, or !! throws; its
    // countryCode may still be null.
    return this.where("Application").equalTo("applicationPk", "APPLICATION").findFirst()!!.get<String>("countryCode")
}

fun DynamicRealm.replaceDrugOnMarket(marketPkToUpdate: String, drugPkToRename: String, drugToReplace: DynamicRealmObject) {
    // Related records are only updated when the current country code matches the market being updated
    if(getCountryCode() == marketPkToUpdate) {
        // Records are matched through the linked drug's drugPk, so every Injection,
        // InjectionBackup and Easylog entry moves from the old drug to the new one. For example,
        // updating market FR while countryCode is FR relinks them; with countryCode DE, only the
        // market list changes.
        val injectionBackups = this.where("InjectionBackup").equalTo("drug.drugPk", drugPkToRename).findAll()
        injectionBackups.forEach {
            it.set("drug", drugToReplace)
        }

        val injections =  this.where("Injection").equalTo("drug.drugPk", drugPkToRename).findAll()
        injections.forEach {
            it.set("drug", drugToReplace)
        }

        val easylogs = this.where("Easylog").equalTo("drug.drugPk", drugPkToRename).findAll()
        easylogs.forEach {
            it.set("drug", drugToReplace)
        }
    }

    
    this.schema["Market"]!!.transform { market ->
        if (market.get<String>("marketPk") == marketPkToUpdate) {
            val drugs = market.getList("drugs")
            drugs.forEachIndexed { index, currentDrug ->
                if (currentDrug.get<String>("drugPk") == drugPkToRename) {
                    // Every position that holds the old drugPk is replaced, and the old Drug
                    // object itself is not deleted here.
                    drugs.set(index, drugToReplace)
                }
            }
        }
    }
}
