package com.dortaria.mallya.viewmodel.home

import com.dortaria.mallya.ble.services.status.EasylogStatus

/**
 * Wrap an Easylog status with an additional code for the current injection, if any.
 *
 * @param internalStatus The Easylog status.
 * @param additionalCode The additional code for the current injection, if any.
 */
class HomeEasylogStatusWrapper(var internalStatus: EasylogStatus.InternalState, var additionalCode: String? = null)
