/*
 * Deferred action that holds the injection list and slot given at construction and, when invoked,
 * shows the fragment's popup with them.
 */
package com.dortaria.mallya.view.home

import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.EasylogSlot

internal class NewInjectionPopupDisplay(
    private val fragment: HomeFragment,
    private val newInjections: List<Injection>,
    private val slot: EasylogSlot
) : () -> Unit {
    override fun invoke() {
        fragment.newInjectionPopup.display(
            newInjections,
            slot,
            { fragment.onPopupHidden() },
            { fragment.onPopupWarningClicked(it) }
        )
    }
}
