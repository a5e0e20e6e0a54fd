/*
 * Realm entity describing a drug for a pen model: display colours, dose unit, numeric type code
 * and dosing limits. The init block sets defaults (step 1, max 10, unit "IU", basal) for the
 * no-arg path Realm uses. The full constructor then overwrites them, passing step and max dose
 * through checkDoseStepAndMaxDose before storing them. Colours are kept as strings and parsed on
 * each read.
 */
package com.dortaria.mallya.entity

import android.graphics.Color

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class Drug() : RealmObject() {

    @Required
    @PrimaryKey
    var drugPk: String? = null
        private set
    @Required
    var name: String? = null
        private set
    @Required
    var unit: String? = null
        private set
    /**
     * Holds DrugType.value rather than the enum; DrugType.getStringOf turns it back into a label
     * resource.
     */
    @Required
    var type: Int? = null
        private set
    var secondaryColor: String? = null
        private set
    var stepDose: Float = 0.toFloat()
        private set
    var maxDose: Float = 0.toFloat()
        private set
    var penModel: PenModel? = null
        private set
    var color: String? = null
        private set

    /**
     * Parsed with Color.parseColor on every access, so color must hold a form it accepts, such as
     * "#RRGGBB".
     */
    val colorInt: Int
        get() = Color.parseColor(color)

    val secondaryColorInt: Int?
        get() = if (secondaryColor != null) {
            Color.parseColor(secondaryColor)
        } else null

    init {
        drugPk = ""
        name = ""
        stepDose = 1f
        maxDose = 10f
        color = ""
        unit = "IU"
        type = DrugType.BASAL.value
    }

    constructor(drugPk: String,
                name: String,
                stepDose: Float,
                maxDose: Float,
                color: String,
                secondaryColor: String?,
                unit: String,
                type: DrugType,
                penModel: PenModel) : this() {
        this.drugPk = drugPk
        this.penModel = penModel
        this.name = name
        this.color = color
        this.secondaryColor = secondaryColor
        this.unit = unit
        this.setMaxDoseAndDoseStep(stepDose, maxDose)
        this.type = type.value
    }

    private fun setMaxDoseAndDoseStep(stepDose: Float, maxDose: Float) {
        checkDoseStepAndMaxDose(stepDose, maxDose)
        this.stepDose = stepDose
        this.maxDose = maxDose
    }

    /**
     * Rejects non-positive values, a max not above the step, and a max that is not a whole
     * multiple of the step. For example, step 0.5 with max 10 passes (10 % 0.5 = 0), while step 3
     * with max 10 throws (10 % 3 = 1).
     */
    private fun checkDoseStepAndMaxDose(stepDose: Float, maxDose: Float) {
        if (!(stepDose > 0)) {
            throw IllegalArgumentException("StepDose should be greater than 0")
        }
        if (!(maxDose > 0)) {
            throw IllegalArgumentException("MaxDose should be greater than 0")
        }
        if (!(maxDose > stepDose)) {
            throw IllegalArgumentException("MaxDose should be greater than DoseStep")
        }
        if (maxDose % stepDose != 0f) {
            throw IllegalArgumentException("MaxDose should be divisible by DoseStep")
        }
    }
}
