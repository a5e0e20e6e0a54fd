/*
 * Scopes the view model to this fragment itself by passing the fragment as the ViewModelProvider
 * owner.
 */
package com.dortaria.mallya.view.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class DortariaUnSharedFragment<T : ViewModel> : DortariaFragment<T>() {

    @Suppress("UNCHECKED_CAST")
    override fun initViewModel() {
        viewModel = ViewModelProvider(this, viewModelFactory).get(classT)
    }
}
