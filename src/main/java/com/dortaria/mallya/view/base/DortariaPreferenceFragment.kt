/*
 * Base preference fragment that finds its view model class from its own generic superclass and
 * fetches the instance from an activity-scoped provider during onCreate.
 */
package com.dortaria.mallya.view.base

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceFragmentCompat
import com.dortaria.mallya.viewmodel.base.AppInjector
import java.lang.reflect.ParameterizedType
import java.util.Objects

/**
 * Preference counterpart of DortariaFragment: the view model, shared with the host activity, is
 * ready before onCreatePreferences.
 */
abstract class DortariaPreferenceFragment<T : ViewModel> : PreferenceFragmentCompat() {

    protected lateinit var viewModel: T

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Takes the first type argument of the direct superclass. A subclass must extend
        // DortariaPreferenceFragment<ConcreteViewModel> directly, because otherwise the superclass
        // is not parameterized or the argument is not a Class, and the cast throws.
        val cls = ((Objects.requireNonNull(javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments[0] as Class<T>?)!!
        viewModel = ViewModelProvider(requireActivity(), AppInjector.getViewModelFactory(requireActivity().application)).get(cls)
        // Runs after viewModel is assigned because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences.
        super.onCreate(savedInstanceState)
    }

    /**
     * Empty, so a subclass that loads preferences must override it.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }
}
