/*
 * Holds one row of the pen choice list. It is either a header, with a name and a summary, or an
 * entry taken from a Drug, with its name and two colours. The setters are private, so a row stays
 * as its constructor built it.
 */
package com.dortaria.mallya.view.penchoice

import com.dortaria.mallya.entity.Drug

class PenChoiceItem private constructor(){

    var name: String = ""
        private set

    var summary : String = ""
        private set

    var isHeader : Boolean = false
        private set

    var drug : Drug? = null
        private set

    var firstColor : Int? = null
        private set

    var secondColor : Int? = null
        private set

    constructor(name: String, summary: String) : this() {
        this.isHeader = true
        this.name = name
        this.firstColor = null
        this.secondColor = null
        this.summary = summary
    }

    constructor(drug: Drug) : this() {
        this.isHeader = false
        this.drug = drug

        // A Drug with a null name throws NullPointerException here.
        this.name = drug.name!!
        this.firstColor = drug.colorInt
        this.secondColor = drug.secondaryColorInt
    }
}
