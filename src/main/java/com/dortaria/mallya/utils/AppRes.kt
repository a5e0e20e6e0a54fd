/*
 * Resolves a localized string from the application's resources once, at construction.
 */
package com.dortaria.mallya.utils

import android.app.Application
import com.dortaria.mallya.R

class AppRes(context: Application) {

    val undeterminedDrugName: String = context.getString(R.string.undeterminedDrug_name)
}
