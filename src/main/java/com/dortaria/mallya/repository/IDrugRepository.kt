/*
 * Contract for fetching a market's drugs, either those matching given pen models or one drug by
 * id.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.Drug
import com.dortaria.mallya.entity.PenModel

interface IDrugRepository {
    fun getDrugs(penModels: List<PenModel>, countryCode: String): List<Drug>
    fun getDrugById(idDrug: String, countryCode: String): Drug?
}
