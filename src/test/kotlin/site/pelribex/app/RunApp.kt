package site.pelribex.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, its host here, with the stand-in server (stubs/) answering its hosts:
 * `mvn -q test -Dtest=RunApp -Drun.seconds=120`. Halfway through, the user leaves the app. A notification or a DM
 * added to the data file while it runs arrives as a notification. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "60").toLong()
        ShadowLog.stream = System.out
        Backend.start()
        Backend.signIn()
        network(validated = true)
        println("Stand-in server on 127.0.0.1:443, data file: ${Backend.dataFile.absolutePath}")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(PulseService::class.java, shadowOf(screen.get()).nextStartedService)
            .create().startCommand(0, 1)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val shown = mutableSetOf<Notification>()
        val start = System.currentTimeMillis()
        var left = false
        while (System.currentTimeMillis() - start < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!left && System.currentTimeMillis() - start > seconds * 500) {
                screen.pause().stop()
                left = true
                println("-- the user leaves the app")
            }
            for (n in notifications.allNotifications.filter { shown.add(it) })
                println("NOTIFICATION: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            Thread.sleep(200)
        }
        service.destroy()
        screen.destroy()
        Backend.stop()
    }
}
