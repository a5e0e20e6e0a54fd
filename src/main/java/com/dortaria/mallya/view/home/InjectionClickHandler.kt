/*
 * Function object that takes an Injection rather than a View and passes it to
 * HomeFragment.onInjectionClick.
 */
package com.dortaria.mallya.view.home

import com.dortaria.mallya.entity.Injection

internal class InjectionClickHandler(private val fragment: HomeFragment) : (Injection) -> Unit {
    override fun invoke(injection: Injection) {
        fragment.onInjectionClick(injection)
    }
}
