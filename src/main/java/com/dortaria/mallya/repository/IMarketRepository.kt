/*
 * Contract returning the list of markets to display.
 */
package com.dortaria.mallya.repository

import com.dortaria.mallya.entity.Market

interface IMarketRepository {
    fun getMarketToDisplay(): List<Market>
}
