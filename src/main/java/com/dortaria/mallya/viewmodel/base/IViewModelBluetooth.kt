/*
 * Sets out a register and unregister pair for view models to implement.
 */
package com.dortaria.mallya.viewmodel.base

interface IViewModelBluetooth {
    fun register()
    fun unregister()
}
