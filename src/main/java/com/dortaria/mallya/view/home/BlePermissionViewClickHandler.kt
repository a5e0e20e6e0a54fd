/*
 * Function object that hands each clicked View unchanged to
 * HomeFragment.onBlePermissionViewClicked, keeping no state.
 */
package com.dortaria.mallya.view.home

import android.view.View

internal class BlePermissionViewClickHandler(private val fragment: HomeFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.onBlePermissionViewClicked(view)
    }
}
