/*
 * Shares one drug-selection request code and the dose and priming views among injection screens.
 */
package com.dortaria.mallya.view.injection

import androidx.lifecycle.ViewModel
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.injection.component.DosePickerView
import com.dortaria.mallya.view.injection.component.PrimingSelectorView

abstract class BaseInjectionActivity<T : ViewModel> : DortariaActivity<T>() {

    companion object {
        const val REQUEST_DRUG_SELECTION = 1
    }

    /**
     * Subclasses must assign these before reading them.
     */
    protected lateinit var dosePickerView: DosePickerView
    protected lateinit var primingSelectorView: PrimingSelectorView

}
