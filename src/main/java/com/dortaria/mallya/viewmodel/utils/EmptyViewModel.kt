/*
 * Declares a view model holding no state and adding no behaviour.
 */
package com.dortaria.mallya.viewmodel.utils

import androidx.lifecycle.ViewModel

class EmptyViewModel : ViewModel()
