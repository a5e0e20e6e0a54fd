// The host's part (a Robolectric plugin, used by the start and the tests): each run starts the app in a new
// process, as Android does. Surefire gives each test class a new JVM, but the tests of a class share one
// Robolectric class loader, so what a process keeps in static fields, made on first use, would outlive the
// test that made it and tie the next run to the last run's application. Before each application is
// created this clears those: Firebase's apps and its Analytics singletons, the app's own singletons that
// are made on first use, and the app's Bluetooth stack (Ble.getInstance, with its managers, and the
// Bluetooth services' shared publishers), which the app keeps in static final fields: those get a new
// object, as a new process's class initialization would make. A new process also starts with the runtime's
// own handler of uncaught exceptions: the one the JVM had before the first start. AppRun.restart uses it
// too. No app logic.
package com.dortaria.mallya.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sun.misc.Unsafe
import java.lang.reflect.Modifier

class NewProcess : TestEnvironmentLifecyclePlugin {

    private val singletons = listOf(
        "com.google.firebase.analytics.FirebaseAnalytics",
        "com.google.android.gms.internal.measurement.zzef",
        "com.google.android.gms.measurement.internal.zzgd",
        "com.dortaria.mallya.viewmodel.base.AppInjector",
        "com.dortaria.mallya.viewmodel.utils.BluetoothStateLiveData",
        "com.dortaria.mallya.viewmodel.utils.LocationServiceLiveData",
        // The publishers first: a new Ble subscribes its managers to them.
        "com.dortaria.mallya.ble.services.connection.ConnectionService",
        "com.dortaria.mallya.ble.services.session_seed.SessionSeedService",
        "com.dortaria.mallya.ble.services.injections.InjectionEventsBleService",
        "com.dortaria.mallya.ble.services.traces.TraceEventsBleService",
        "com.dortaria.mallya.ble.services.errors.ErrorEventsBleService",
        "com.dortaria.mallya.ble.services.configuration.ConfigurationBleService",
        "com.dortaria.mallya.ble.services.powerManagement.PowerManagementBleService",
        "com.dortaria.mallya.ble.services.status.StatusBleService",
        "com.dortaria.mallya.ble.services.standard.device_info.DeviceInfoBleService",
        "com.dortaria.mallya.eventmanager.Ble",
    )

    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

    override fun onSetupApplicationState() {
        Thread.setDefaultUncaughtExceptionHandler(runtimeHandler)
        val loader = Thread.currentThread().contextClassLoader
        Class.forName("com.google.firebase.FirebaseApp", true, loader).getMethod("clearInstancesForTest").invoke(null)
        for (name in singletons) {
            val type = Class.forName(name, false, loader)
            if (unsafe.shouldBeInitialized(type)) continue // not used yet: its first use makes it new
            for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }) {
                if (!Modifier.isFinal(field.modifiers)) field.apply { isAccessible = true }.set(null, null)
                else if (field.type.name.startsWith("com.dortaria.") && field.name != "Companion") {
                    // (Code the JIT compiles may keep an old static final; the app reads these too seldom for that.)
                    val fresh = field.type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                    unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), fresh)
                }
            }
        }
    }

    private companion object {
        val runtimeHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    }
}
