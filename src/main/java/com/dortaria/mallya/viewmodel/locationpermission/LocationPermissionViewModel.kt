/*
 * Declares a ViewModel with no state or behaviour of its own.
 */
package com.dortaria.mallya.viewmodel.locationpermission

import androidx.lifecycle.ViewModel

class LocationPermissionViewModel : ViewModel ()
