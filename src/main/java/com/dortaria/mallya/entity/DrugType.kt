/*
 * Drug categories with fixed integer codes, which Drug stores in its type field.
 */
package com.dortaria.mallya.entity

import com.dortaria.mallya.R

enum class DrugType(val value: Int) {

    BASAL(0),
    BOLUS(1),
    MIX(2),
    OTHER(3);

    companion object {

        /**
         * Maps a stored code to its string resource id; null or unknown codes, such as 7, fall
         * back to the "other" label.
         */
        fun getStringOf(value: Int?): Int {
            var result: Int
            when (value) {
                BASAL.value -> result = R.string.common_typeBasal
                BOLUS.value -> result = R.string.common_typeBolus
                MIX.value -> result = R.string.common_typeMix
                OTHER.value -> result = R.string.common_typeOther
                else -> result = R.string.common_typeOther
            }
            return result
        }
    }
}
