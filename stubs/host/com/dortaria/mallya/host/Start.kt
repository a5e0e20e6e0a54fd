// The start (README): Robolectric plays Android. AppRun launches the manifest's application and
// launcher activity, runs the main looper so that the app's own timers and routing happen, and follows
// each activity the app starts; this prints each screen reached and saves its picture under
// target/screens/. -Dpen=pairing (or -Dpen=near) puts the simulated Easylog pen near the phone, in
// pairing mode or not, with the phone's Bluetooth on. No app logic lives here.
package com.dortaria.mallya.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val screens = File(System.getProperty("screens", "target/screens"))
        val seconds = System.getProperty("seconds", "20").toLong()
        var count = 0
        val run = AppRun()
        run.onScreen = { activity ->
            count++
            println("screen $count: ${activity.javaClass.name}")
        }
        System.getProperty("pen")?.let { mode ->
            run.bluetoothOn()
            SimulatedPen(run.application).apply { if (mode == "pairing") pairingMode() }.near()
        }
        var shown = 0
        var idle = 0L
        run.start()
        while (idle < seconds) {
            if (count > shown) {
                shown = count
                run.picture(File(screens, "%02d-%s.png".format(count, run.activity.javaClass.simpleName)))
                idle = 0
            }
            run.idle(1)
            idle++
        }
    }
}
