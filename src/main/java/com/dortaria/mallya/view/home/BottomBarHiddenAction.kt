package com.dortaria.mallya.view.home

import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.EasylogSlot

/**
 * Run by NavigationActivity once its bottom bar is hidden: shows the new-injection popup.
 */
class BottomBarHiddenAction(
    private val fragment: HomeFragment,
    private val newInjections: List<Injection>,
    private val slot: EasylogSlot
) : () -> Unit {
    override fun invoke() {
        NewInjectionPopupDisplay(fragment, newInjections, slot)()
    }
}
