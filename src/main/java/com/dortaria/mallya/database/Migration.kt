/*
 * Brings a Realm database from any older schema version up to the latest by running numbered data
 * steps in order through the dynamic, string-keyed Realm API. migrate checks the stored version
 * against each step in turn and advances a local counter, so one call runs every remaining step in
 * sequence. Each step creates Drug rows by primary key, fills their fields in a schema transform,
 * and builds or edits Market drug lists. Later steps depend on rows made earlier, such as PenModel
 * rows, the Markets created in steps 1, 2 and 4, and the drugs added in step 4. Steps 7 and 8 work
 * through helper calls such as createDrug and replaceDrugOnMarket on the DynamicRealm.
 */
package com.dortaria.mallya.database

import com.dortaria.mallya.entity.DrugType
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.RealmList
import io.realm.RealmMigration

/**
 * Realm calls migrate when the version stored on disk is lower than the configured schema version;
 * everything here runs inside that single migration transaction.
 */
class Migration : RealmMigration {

    /*
    -   All keys MUST be provided with the object realm creation
    -   Enum can be inserted with Enum.value instead of real enum
    */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // The counter is bumped after each step so control falls through to the next one: for
        // example, oldVersion 5 runs updateToVersion6, then 7, then 8, and oldVersion 7 runs only
        // updateToVersion8.
        var version = oldVersion

        if (version == 0L) {
            updateToVersion1(realm)
            version++
        }

        if (version == 1L) {
            updateToVersion2(realm)
            version++
        }

        if (version == 2L) {
            updateToVersion3(realm)
            version++
        }

        if (version == 3L) {
            updateToVersion4(realm)
            version++
        }

        if (version == 4L) {
            updateToVersion5(realm)
            version++
        }

        if (version == 5L) {
            updateToVersion6(realm)
            version++
        }

        if (version == 6L) {
            updateToVersion7(realm)
            version++
        }

        // This is the last block, so it does not bump the counter; a step added after it needs
        // version++ here like the blocks above, or it will never run.
        if (version == 7L) {
            updateToVersion8(realm)
        }
    }

    /**
     * Creates the ITA market and links the existing Drug rows whose drugPk appears in the list; a
     * key with no matching Drug row adds nothing.
     */
    private fun updateToVersion1(realm: DynamicRealm) {
        val drugPks = listOf(
                "APIDRA",
                "LANTUS",
                "TOUJEO",
                "SULIQUA_100_33",
                "LEVEMIR",
                "NOVORAPID",
                "NOVOMIX_30",
                "NOVOMIX_50",
                "NOVOMIX_70",
                "ABASAGLAR",
                "HUMALOG_100",
                "HUMALOG_200",
                "HUMALOG_MIX_25",
                "HUMALOG_MIX_50")

        // The loop walks the query results rather than drugPks, so the market list follows the
        // database's result order, not the order written above.
        val results = realm.where("Drug").findAll()
        val drugs = RealmList<DynamicRealmObject>()
        for (drug in results) {
            if (drugPks.contains(drug["drugPk"])) {
                drugs.add(drug)
            }
        }

        // The primary key is passed at creation, as the class note requires; a second Market with
        // key ITA would break Realm's primary-key constraint.
        val market = realm.createObject("Market", "ITA")
        market["name"] = "Italia"
        market["drugs"] = drugs
    }

    /**
     * Adds five Drug rows with their display data and creates the ZAF market, which includes both
     * older drugs and these new ones.
     */
    private fun updateToVersion2(realm: DynamicRealm) {
        // The rows start with only their key; the transform below fills in the other fields.
        realm.createObject("Drug", "BASAGLAR")
        realm.createObject("Drug", "HUMALOG_MIX_75_25")
        realm.createObject("Drug", "HUMALOG_MIX_50_50")
        realm.createObject("Drug", "HUMALOG_N")
        realm.createObject("Drug", "HUMALOG_70_30")

        // The !! makes the migration throw if no PenModel row has this key, so pen models must
        // already exist before this step.
        val kwikpen = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_KWIKPEN")
                .findFirst()!!

        // transform visits every Drug row, but the when matches only the five keys created above,
        // so all other drugs keep their fields.
        realm.schema.get("Drug")!!
                .transform { obj ->

                    when (obj["drugPk"] as String?) {
                        "BASAGLAR" -> {
                            obj["name"] = "Basaglar"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 80f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffd3d3d3"
                            obj["secondaryColor"] = "#ffbab86c"
                            obj["unit"] = "IU"
                            // The enum is stored by its value rather than as the enum itself,
                            // which is how the dynamic API accepts it.
                            obj["type"] = DrugType.BASAL.value
                        }

                        "HUMALOG_MIX_75_25" -> {
                            obj["name"] = "Humalog Mix75/25"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffffff00"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "HUMALOG_MIX_50_50" -> {
                            obj["name"] = "Humalog Mix50/50"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffff0000"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "HUMALOG_N" -> {
                            obj["name"] = "Humulin N"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ff90ee90"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "HUMALOG_70_30" -> {
                            obj["name"] = "Humulin 70/30"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffcc7638"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }
                    }
                }

        // The query below runs after the createObject calls above, so the five new drugs are found
        // and linked to ZAF together with the older ones.
        val drugPks = listOf("APIDRA",
                "LANTUS",
                "TOUJEO",
                "NOVORAPID",
                "NOVOMIX_30",
                "NOVOMIX_70",
                "BASAGLAR",
                "HUMALOG_MIX_75_25",
                "HUMALOG_MIX_50_50",
                "HUMALOG_N",
                "HUMALOG_70_30")

        val results = realm.where("Drug").findAll()
        val drugs = RealmList<DynamicRealmObject>()
        for (drug in results) {
            if (drugPks.contains(drug["drugPk"])) {
                drugs.add(drug)
            }
        }

        val market = realm.createObject("Market", "ZAF")
        market["name"] = "South Africa"
        market["drugs"] = drugs
    }

    /**
     * Appends the two Humalog drugs to the end of ZAF's drug list; every other market is left
     * unchanged.
     */
    private fun updateToVersion3(realm: DynamicRealm) {
        realm.schema.get("Market")!!
                .transform { obj ->
                    if (obj["marketPk"] as String? == "ZAF") {
                        val list = obj.getList("drugs")
                        list.add(realm.where("Drug")
                                .equalTo("drugPk", "HUMALOG_100").findFirst())
                        list.add(realm.where("Drug")
                                .equalTo("drugPk", "HUMALOG_200").findFirst())
                    }
                }
    }

    /**
     * Adds six drugs that use three different pen models, then creates the SWE, NLD and NAM
     * markets from key lists.
     */
    private fun updateToVersion4(realm: DynamicRealm) {
        //  Drug
        realm.createObject("Drug", "LISPRO")
        // As in step 2, these rows hold only their primary key until the transform below fills
        // them.
        realm.createObject("Drug", "LISPRO_100")
        realm.createObject("Drug", "SULIQUA")
        realm.createObject("Drug", "INSULATARD_100")
        realm.createObject("Drug", "ABASAGLAR_100")
        realm.createObject("Drug", "HUMALOG_30_70")

        val kwikpen = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_KWIKPEN")
                .findFirst()!!

        val solostar = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_SOLOSTAR")
                .findFirst()!!

        val flexpen = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_FLEXPEN")
                .findFirst()!!

        realm.schema.get("Drug")!!
                .transform { obj ->

                    when (obj["drugPk"] as String?) {
                        "ABASAGLAR_100" -> {
                            obj["name"] = "Abasaglar 100"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 80f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffd3d3d3"
                            obj["secondaryColor"] = "#ffbab86c"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BASAL.value
                        }

                        "HUMALOG_30_70" -> {
                            obj["name"] = "Humulin 30/70"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffcc7638"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "LISPRO" -> {
                            obj["name"] = "Lispro"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 80f
                            obj["penModel"] = solostar
                            obj["color"] = "#ff84465d"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BOLUS.value
                        }

                        "LISPRO_100" -> {
                            obj["name"] = "Lispro 100"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = solostar
                            obj["color"] = "#ff84465d"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BOLUS.value
                        }

                        "SULIQUA" -> {
                            obj["name"] = "Suliqua"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = solostar
                            obj["color"] = "#fff16707"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "INSULATARD_100" -> {
                            obj["name"] = "Insulatard 100"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = flexpen
                            obj["color"] = "#ff41a16b"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BASAL.value
                        }
                    }
                }

        //  Market
        val sweKeys = listOf(
                "APIDRA",
                "LANTUS",
                "TOUJEO",
                "LISPRO",
                "SULIQUA",
                "LEVEMIR",
                "NOVORAPID",
                "NOVOMIX_30",
                "INSULATARD",
                "ABASAGLAR",
                "HUMALOG_100",
                "HUMALOG_200",
                "HUMALOG_MIX_25",
                "HUMALOG_MIX_50",
                "UMULINE NPH"
        )

        // Keys are matched exactly, including the space in UMULINE NPH, which updateToVersion5
        // later searches for when it swaps drugs.
        val nldKeys = listOf(
                "APIDRA",
                "TOUJEO",
                "LEVEMIR",
                "LISPRO_100",
                "SULIQUA",
                "INSULATARD_100",
                "NOVORAPID",
                "NOVOMIX_50",
                "NOVOMIX_30",
                "NOVOMIX_70",
                "ABASAGLAR_100",
                "HUMALOG_30_70",
                "HUMALOG_100",
                "HUMALOG_200",
                "HUMALOG_MIX_25",
                "HUMALOG_MIX_50",
                "UMULINE NPH"

        )

        val namKeys = listOf(
                "APIDRA",
                "LANTUS",
                "TOUJEO",
                "NOVORAPID",
                "NOVOMIX_30",
                "NOVOMIX_70",
                "BASAGLAR",
                "HUMALOG_MIX_75_25",
                "HUMALOG_MIX_50_50",
                "HUMALOG_N",
                "HUMALOG_70_30",
                "HUMALOG_100",
                "HUMALOG_200")

        // A single pass over all Drug rows fills all three lists, and one drug can land in several
        // of them, since each list holds a reference to the same row.
        val results = realm.where("Drug").findAll()
        val sweDrugs = RealmList<DynamicRealmObject>()
        val nldDrugs = RealmList<DynamicRealmObject>()
        val namDrugs = RealmList<DynamicRealmObject>()
        for (drug in results) {
            if (sweKeys.contains(drug["drugPk"])) {
                sweDrugs.add(drug)
            }

            if (nldKeys.contains(drug["drugPk"])) {
                nldDrugs.add(drug)
            }

            if (namKeys.contains(drug["drugPk"])) {
                namDrugs.add(drug)
            }
        }

        val swe = realm.createObject("Market", "SWE")
        swe["name"] = "Sverige"
        swe["drugs"] = sweDrugs

        val nld = realm.createObject("Market", "NLD")
        nld["name"] = "Nederland"
        nld["drugs"] = nldDrugs

        val nam = realm.createObject("Market", "NAM")
        nam["name"] = "Namibia"
        nam["drugs"] = namDrugs
    }

    /**
     * Adds three Humuline/Humulin drugs, swaps them into the NLD and SWE market lists, repoints
     * the user's records for their country, and then deletes HUMALOG_30_70.
     */
    private fun updateToVersion5(realm: DynamicRealm) {
        //  Drug
        val kwikpen = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_KWIKPEN")
                .findFirst()!!

        // The new objects are kept in variables so the market lists and record links below can
        // point at them directly.
        val humulineNph = realm.createObject("Drug", "HUMULINE_NPH")
        val humulinNph = realm.createObject("Drug", "HUMULIN_NPH")
        val humuline3070 = realm.createObject("Drug", "HUMULINE_30_70")

        realm.schema.get("Drug")!!
                .transform { obj ->

                    when (obj["drugPk"] as String?) {
                        "HUMULINE_NPH" -> {
                            obj["name"] = "Humuline NPH"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ff90ee90"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "HUMULINE_30_70" -> {
                            obj["name"] = "Humuline 30/70"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ffcc7638"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }

                        "HUMULIN_NPH" -> {
                            obj["name"] = "Humulin NPH"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ff90ee90"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.MIX.value
                        }
                    }
                }

        //  Market
        realm.schema.get("Market")!!
                .transform { market ->
                    when (market["marketPk"] as String?) {
                        "NLD" -> {
                            val drugs = market.getList("drugs")
                            // Assigning drugs[index] replaces the entry in place, so list size and
                            // order stay the same: in NLD, HUMALOG_30_70 becomes HUMULINE_30_70 at
                            // the same position.
                            for ((index, drug) in drugs.withIndex()) {

                                when (drug["drugPk"] as String?) {
                                    "UMULINE NPH" -> drugs[index] = humulineNph

                                    "HUMALOG_30_70" -> drugs[index] = humuline3070
                                }
                            }
                        }

                        "SWE" -> {
                            val drugs = market.getList("drugs")
                            for ((index, drug) in drugs.withIndex()) {

                                when (drug["drugPk"] as String?) {
                                    "UMULINE NPH" -> drugs[index] = humulinNph
                                }
                            }
                        }
                    }
                }

        //  Fringe cases
        val application = realm.where("Application")
                .equalTo("applicationPk", "APPLICATION")
                .findFirst()!!

        // The Application row with key APPLICATION must exist or the !! above throws; its country
        // code picks which records are repointed, and a null or unlisted code changes none.
        val countryCode = application["countryCode"] as String?
        if (countryCode != null) {
            // This only writes the code to standard output and does not affect the migration.
            print(countryCode)
        }

        when (countryCode) {
            "NLD" -> {
                // The link path drug.drugPk finds records whose drug link points at the old drug,
                // and each one is reassigned to the new drug.
                realm.where("InjectionBackup")
                        .equalTo("drug.drugPk", "HUMALOG_30_70")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humuline3070 }

                realm.where("InjectionBackup")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humulineNph }

                realm.where("Injection")
                        .equalTo("drug.drugPk", "HUMALOG_30_70")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humuline3070 }

                realm.where("Injection")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humulineNph }

                realm.where("Easylog")
                        .equalTo("drug.drugPk", "HUMALOG_30_70")
                        .findAll()
                        .forEach { easylog -> easylog["drug"] = humuline3070 }

                realm.where("Easylog")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { easylog -> easylog["drug"] = humulineNph }
            }

            "SWE" -> {
                realm.where("InjectionBackup")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humulinNph }

                realm.where("Injection")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { injection -> injection["drug"] = humulinNph }

                realm.where("Easylog")
                        .equalTo("drug.drugPk", "UMULINE NPH")
                        .findAll()
                        .forEach { easylog -> easylog["drug"] = humulinNph }
            }
        }

        // This runs after the repointing above, because deleting a Realm object clears links to it
        // and removes it from any list that holds it.
        realm.where("Drug")
                .equalTo("drugPk", "HUMALOG_30_70")
                .findFirst()!!
                .deleteFromRealm()
    }

    /**
     * Adds the Lyumjev 100/200 and Optisulin drugs, changes the SoloStar pen's metasUUID list, and
     * adds the new drugs to chosen markets.
     */
    private fun updateToVersion6(realm: DynamicRealm) {
        //  Drug
        val lyumjev100 = realm.createObject("Drug", "LYUMJEV_100")
        val lyumjev200 = realm.createObject("Drug", "LYUMJEV_200")
        val optisulin = realm.createObject("Drug", "OPTISULIN")

        val kwikpen = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_KWIKPEN")
                .findFirst()!!

        val solostar = realm.where("PenModel")
                .equalTo("penModelPk", "EASYLOGV3_SOLOSTAR")
                .findFirst()!!

        // remove drops only the first matching string and does nothing if it is absent; add always
        // appends, so running this on a list that already holds EF8C would hold it twice.
        val metasUUID = solostar.getList("metasUUID", String::class.java)
        metasUUID.remove("EFA0")
        metasUUID.add("EF8C")

        // Same pattern as earlier steps: the rows created above are filled here, matched by key.
        realm.schema.get("Drug")!!
                .transform { obj ->

                    when (obj["drugPk"] as String?) {
                        "LYUMJEV_200" -> {
                            obj["name"] = "Lyumjev 200"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ff5c554b"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BOLUS.value
                        }

                        "LYUMJEV_100" -> {
                            obj["name"] = "Lyumjev 100"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 60f
                            obj["penModel"] = kwikpen
                            obj["color"] = "#ff135188"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BOLUS.value
                        }

                        "OPTISULIN" -> {
                            obj["name"] = "Optisulin"
                            obj["stepDose"] = 1f
                            obj["maxDose"] = 80f
                            obj["penModel"] = solostar
                            obj["color"] = "#ffaa93cd"
                            obj["unit"] = "IU"
                            obj["type"] = DrugType.BASAL.value
                        }
                    }
                }

        //  Market
        realm.schema.get("Market")!!
                .transform { obj ->

                    when (obj["marketPk"] as String?) {
                        "ROM", "NLD", "FRA", "SWE" -> {
                            val list = obj.getList("drugs")
                            list.add(lyumjev100)
                            list.add(lyumjev200)
                        }

                        "ZAF", "NAM" -> {
                            val list = obj.getList("drugs")
                            list.add(optisulin)
                        }
                    }
                }
    }

    /**
     * Creates the Soliqua 100/33 drug with createDrug on the SoloStar pen, then passes it and the
     * SULIQUA_100_33 key to replaceDrugOnMarket for ROM and ITA.
     */
    private fun updateToVersion7(realm: DynamicRealm) {
        // The null sits in the position where the transforms above set secondaryColor, and the
        // DrugType enum is passed directly instead of its value.
        val soliqua = realm.createDrug("SOLIQUA_100_33", "Soliqua 100/33", 1f, 60f,
                "#fff16707", null, realm.getPenModel("EASYLOGV3_SOLOSTAR"), "IU", DrugType.MIX)
        realm.replaceDrugOnMarket("ROM", "SULIQUA_100_33", soliqua)
        realm.replaceDrugOnMarket("ITA", "SULIQUA_100_33", soliqua)
    }

    private fun updateToVersion8(realm: DynamicRealm) {
        // One SoloStar pen lookup is shared by both drugs created in this step.
        val penModel = realm.getPenModel("EASYLOGV3_SOLOSTAR")
        val insulineAspart = realm.createDrug("INSULINE_ASPART", "Insuline aspart", 1f, 80f,
                "#ffffab7b", null, penModel, "IU", DrugType.BOLUS)

        // RealmList(insulineAspart) wraps the single new drug so it can be passed as a list to
        // addDrugInMarket for NLD.
        realm.addDrugInMarket("NLD", RealmList(insulineAspart))
        // The replacement drug is created inline and handed to replaceDrugOnMarket together with
        // the old key LISPRO_100.
        realm.replaceDrugOnMarket("NLD", "LISPRO_100",
                realm.createDrug("INSULINE_LISPRO", "Insuline lispro", 1f, 60f,
                        "#ff84465d", null, penModel, "IU", DrugType.BOLUS))
        // This comes after the replacement call, which is given the LISPRO_100 key to look up
        // while that drug still exists.
        realm.removeDrug("LISPRO_100")
    }
}
