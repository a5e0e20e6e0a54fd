/*
 * Contract for listing all pen models or those matching given UUIDs, or for fetching one non-null
 * pen model by key.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.PenModel

interface IPenModelRepository {

    fun getPenModels(): List<PenModel>

    fun getPenModels(metasUUID: List<String>): List<PenModel>

    fun getPenModelByKey(penModelPk: String): PenModel

}
