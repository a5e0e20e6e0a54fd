/*
 * Declares a ServiceSubscriber subclass that adds nothing to what it inherits.
 */
package com.dortaria.mallya.ble.services.window_color

import com.dortaria.mallya.ble.base.stream.ServiceSubscriber

class WindowColorServiceReceiver : ServiceSubscriber()
