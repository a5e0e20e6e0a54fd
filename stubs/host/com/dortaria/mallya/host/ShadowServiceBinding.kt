// The host's service binding (Robolectric shadow, used by the start and the tests). On a device,
// bindService with BIND_AUTO_CREATE makes Android create the app's service (onCreate, onBind) and hand
// its binder to the connection; Robolectric alone answers with a null binder. This does what Android
// does for the app's own services, then lets Robolectric deliver the connection. It keeps the services it
// created, which end with the app's process (AppRun.restart).
package com.dortaria.mallya.host

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = "android.app.ContextImpl")
class ShadowServiceBinding : ShadowContextImpl() {

    val services = mutableListOf<ServiceController<out Service>>()

    @Implementation
    @Suppress("UNCHECKED_CAST")
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val application = RuntimeEnvironment.getApplication()
        val component = intent.component
        if (component != null && component.packageName == application.packageName && flags and Context.BIND_AUTO_CREATE != 0) {
            val type = Class.forName(component.className) as Class<Service>
            val service = Robolectric.buildService(type, intent).create().also { services += it }
            val binder = service.get().onBind(intent)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        }
        return super.bindService(intent, connection, flags)
    }
}
