package com.dortaria.mallya.view.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dortaria.mallya.viewmodel.base.AppInjector
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth
import com.dortaria.mallya.viewmodel.base.ViewModelFactory
import java.lang.reflect.ParameterizedType
import java.util.Objects

/**
 * Fragment counterpart of DortariaActivity. The view model is ready from onCreate on, so before
 * onActivityCreated. By default it is scoped to the host activity and shared with it.
 */
abstract class DortariaFragment<T : ViewModel> : Fragment() {

    protected lateinit var viewModel: T
    protected lateinit var viewModelFactory: ViewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModelFactory = AppInjector.getViewModelFactory(requireActivity().application)
        initViewModel()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (viewModel is IViewModelBluetooth) {
            (viewModel as IViewModelBluetooth).unregister()
            (viewModel as IViewModelBluetooth).register()
        }
    }

    override fun onStop() {
        super.onStop()
        if (viewModel is IViewModelBluetooth) {
            (viewModel as IViewModelBluetooth).unregister()
        }
    }

    protected open fun initViewModel() {
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(classT)
    }

    /**
     * First type argument of the direct superclass, as in DortariaActivity.
     */
    @Suppress("UNCHECKED_CAST")
    protected val classT: Class<T>
        get() = ((Objects.requireNonNull(javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments[0] as Class<T>?)!!
}
