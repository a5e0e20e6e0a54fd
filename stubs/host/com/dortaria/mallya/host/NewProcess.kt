// The host's part (a Robolectric plugin, used by the start and the tests): each run starts the app in a new
// process, as Android does. Surefire gives each test class a new JVM, but the tests of a class share one
// Robolectric class loader, so what a process keeps in static fields, made on first use, would outlive the
// test that made it and tie the next run to the last run's application. Before each application is
// created this clears those: Firebase's apps and its Analytics singletons, and the app's own singletons
// that are made on first use. No app logic.
package com.dortaria.mallya.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class NewProcess : TestEnvironmentLifecyclePlugin {

    private val singletons = listOf(
        "com.google.firebase.analytics.FirebaseAnalytics",
        "com.google.android.gms.internal.measurement.zzef",
        "com.google.android.gms.measurement.internal.zzgd",
        "com.dortaria.mallya.viewmodel.base.AppInjector",
        "com.dortaria.mallya.viewmodel.utils.BluetoothStateLiveData",
        "com.dortaria.mallya.viewmodel.utils.LocationServiceLiveData",
    )

    override fun onSetupApplicationState() {
        val loader = Thread.currentThread().contextClassLoader
        Class.forName("com.google.firebase.FirebaseApp", true, loader).getMethod("clearInstancesForTest").invoke(null)
        for (name in singletons) {
            Class.forName(name, true, loader).declaredFields
                .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
    }
}
