/*
 * Function object that hands each clicked View unchanged to HomeFragment.onAddInjectionClick.
 */
package com.dortaria.mallya.view.home

import android.view.View

internal class AddInjectionClickHandler(private val fragment: HomeFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.onAddInjectionClick(view)
    }
}
