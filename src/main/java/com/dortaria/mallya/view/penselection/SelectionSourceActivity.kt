/*
 * Integer codes passed as the selectionSourceActivity extra, naming the opening screen.
 */
package com.dortaria.mallya.view.penselection

enum class SelectionSourceActivity(val value:Int) {
    Unknown(0),
    Quickstart(1),
    Navigation(2),
    DeviceDetail(3),
    MountingChangePopup(4);
}
