// The host's part of the start (README): Robolectric plays Android. It launches the manifest's
// launcher activity the way Android does (the application from the manifest comes first), runs the
// main looper so that the app's own timers and routing happen, follows each activity the app starts,
// prints each screen reached and saves its picture under target/screens/. No app logic lives here.
package com.dortaria.mallya.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val screens = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        val seconds = System.getProperty("seconds", "20").toLong()
        var intent: Intent? = launcherIntent()
        var count = 0
        var idle = 0L
        while (idle < seconds) {
            val next = intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null) {
                val activity = launch(next)
                count++
                println("screen $count: ${activity.javaClass.name}")
                snapshot(activity, File(screens, "%02d-%s.png".format(count, activity.javaClass.simpleName)))
                intent = null
                idle = 0
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                idle++
            }
        }
    }

    private fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun snapshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val width = view.width.takeIf { it > 0 } ?: 1080
        val height = view.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
