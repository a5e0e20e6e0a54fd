// The host's part of a run (Robolectric plays Android), used by the start and the tests. It starts the
// app as Android does (the application from the manifest, then the launcher activity), runs the main
// looper's clock, and keeps the activity stack as Android would: each activity the app starts is
// launched (CLEAR_TASK, CLEAR_TOP, singleTop and singleTask honoured), the one below is paused and
// stopped, a finished one is destroyed and its result handed back to the activity that asked for it.
// Clips are found as the host would find them (media info registered). restart() ends the app's process
// and starts it again. No app logic lives here.
package com.dortaria.mallya.host

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.LoadedApk
import android.app.QueuedWork
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

class AppRun(private val framesWithClock: Boolean = false) {

    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Entry?) {
        val activity: Activity get() = controller.get()
        var stopped = false
    }

    private val stack = mutableListOf<Entry>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    val application get() = RuntimeEnvironment.getApplication()

    /** Called with each activity as it comes on screen. */
    var onScreen: (Activity) -> Unit = {}

    /** The intents the app sent to other apps (no component of its own), in order. */
    val sentOut = mutableListOf<Intent>()

    /** The activity on top of the stack. */
    val activity: Activity get() = stack.last().activity

    fun start(): AppRun {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // framesWithClock: the display ticks with the clock, as a device's does, so that frames (and endless
        // animations, such as the quick start's) run only as time passes.
        ShadowChoreographer.setPaused(framesWithClock)
        launch(application.packageManager.getLaunchIntentForPackage(application.packageName)!!, -1)
        return idle()
    }

    /**
     * The app's process ends and Android starts it again: its activities and services end, the receivers and
     * Bluetooth scans it registered go, so does what the process kept in static fields (NewProcess); a new
     * application object on a new app context is created. The app's files and preferences stay, read again
     * from disk. Then the start.
     */
    fun restart(): AppRun {
        stack.toList().asReversed().forEach { destroy(it) }
        val old = application
        Shadow.extract<ShadowServiceBinding>(old.baseContext).services.forEach { it.destroy() }
        idle()
        val scanner = (old.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.forEach { scanner.stopScan(it) }
        shadowOf(old).clearRegisteredReceivers() // the app's manifest declares none
        QueuedWork.waitToFinish()
        ReflectionHelpers.setStaticField(old.baseContext.javaClass, "sSharedPrefsCache", null)
        NewProcess().onSetupApplicationState()

        val thread = RuntimeEnvironment.getActivityThread() as ActivityThread
        val apk = ReflectionHelpers.getField<LoadedApk>(old.baseContext, "mPackageInfo")
        val context = ReflectionHelpers.callStaticMethod<Context>(old.baseContext.javaClass, "createAppContext",
            ClassParameter.from(ActivityThread::class.java, thread), ClassParameter.from(LoadedApk::class.java, apk))
        val app = old.javaClass.getDeclaredConstructor().newInstance()
        RuntimeEnvironment.application = app
        ReflectionHelpers.setField(thread, "mInitialApplication", app)
        ReflectionHelpers.setField(apk, "mApplication", app)
        shadowOf(app).callAttach(context)
        ReflectionHelpers.callInstanceMethod<Any>(context, "setOuterContext", ClassParameter.from(Context::class.java, app))
        app.onCreate()
        return start()
    }

    /** The phone's Bluetooth on, with its permissions granted as the user would grant them. */
    fun bluetoothOn(): AppRun {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        return this
    }

    /** Runs the clock for [seconds] (0: only what is due now), following what the app starts and finishes. */
    fun idle(seconds: Long = 0): AppRun {
        settle()
        for (i in 0 until seconds) {
            looper.idleFor(Duration.ofSeconds(1))
            settle()
        }
        return this
    }

    /** Runs the clock until the top activity is of [type], for [seconds] at most. */
    fun <T : Activity> waitFor(type: Class<T>, seconds: Long = 30): T {
        var waited = 0L
        while (!type.isInstance(activity) && waited++ < seconds) idle(1)
        check(type.isInstance(activity)) { "${type.simpleName} not reached; on ${activity.javaClass.simpleName}" }
        return type.cast(activity)!!
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** The user answers the app's last permission request in the system's dialog, which covers the screen meanwhile. */
    fun answerPermissions(grant: Boolean): AppRun {
        val entry = stack.last()
        val request = shadowOf(entry.activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (grant) shadowOf(application).grantPermissions(*permissions) else shadowOf(application).denyPermissions(*permissions)
        entry.controller.pause()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system's answer comes back through the activity, which ends the pending request and hands it on.
        val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Any>(entry.activity, "dispatchActivityResult",
            ClassParameter.from(String::class.java, "@android:requestPermissions:"), ClassParameter.from(Int::class.java, request.requestCode),
            ClassParameter.from(Int::class.java, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, answer),
            ClassParameter.from(String::class.java, "permissions"))
        entry.controller.resume()
        return idle()
    }

    fun click(id: Int): AppRun {
        view<View>(id).performClick()
        return idle()
    }

    fun picture(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The window's drawing time, which Android sets at each frame it draws: view animations are drawn at it.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun settle() {
        do {
            looper.idle()
            var changed = false
            val started = shadowOf(application).nextStartedActivityForResult
            if (started != null) {
                if (started.intent.component == null) sentOut += started.intent else launch(started.intent, started.requestCode)
                changed = true
            }
            stack.lastOrNull { it.activity.isFinishing }?.let {
                finish(it)
                changed = true
            }
        } while (changed)
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, requestCode: Int) {
        val caller = stack.lastOrNull()
        val component = intent.component!!
        val launchMode = application.packageManager.getActivityInfo(component, 0).launchMode
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.toList().asReversed().forEach { destroy(it) }
        }
        val existing = stack.lastOrNull { it.activity.javaClass.name == component.className }
        val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE
        if (existing != null && (clearTop || existing === stack.last() && singleTop)) {
            stack.subList(stack.indexOf(existing) + 1, stack.size).toList().asReversed().forEach { destroy(it) }
            if (singleTop || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                if (existing.activity.isFinishing.not()) {
                    if (!existing.stopped) existing.controller.pause()
                    existing.controller.newIntent(intent)
                    existing.stopped = existing.stopped || existing !== stack.last()
                    resume(existing, fromPause = !existing.stopped)
                    return
                }
            }
            destroy(existing)
        }
        val below = stack.lastOrNull()?.takeIf { !it.stopped }
        below?.controller?.pause()
        val type = Class.forName(component.className) as Class<Activity>
        val entry = Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode, caller)
        looper.idleFor(ShadowChoreographer.getFrameDelay()) // its first frame is drawn
        below?.controller?.stop()
        below?.stopped = true
        stack.add(entry)
        onScreen(entry.activity)
    }

    private fun finish(entry: Entry) {
        val wasTop = entry === stack.last()
        val activity = entry.activity
        destroy(entry)
        val caller = entry.caller
        if (entry.requestCode >= 0 && caller != null && caller in stack) {
            shadowOf(caller.activity).receiveResult(entry.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
        if (wasTop) stack.lastOrNull()?.let { resume(it) }
    }

    private fun resume(entry: Entry, fromPause: Boolean = false) {
        val activity = entry.activity
        if (!activity.isDestroyed && entry === stack.last() && (entry.stopped || fromPause)) {
            if (entry.stopped) entry.controller.restart()
            entry.stopped = false
            entry.controller.resume()
            onScreen(activity)
        }
    }

    private fun destroy(entry: Entry) {
        stack.remove(entry)
        if (!entry.activity.isDestroyed) {
            if (!entry.stopped) entry.controller.pause().stop()
            entry.controller.destroy()
        }
    }
}
