package site.pelribex.app

import android.content.Intent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun startsAsTheHostStartsIt() {
        network(validated = true)
        val activity = start()
        assertTrue(activity.application is PelribexApp)
        val web = webViewOf(activity)
        assertTrue(web.parent is SwipeRefreshLayout)
        assertEquals("https://webapp.example", shadowOf(web).lastLoadedUrl)
        assertEquals(PulseService::class.java.name, shadowOf(activity).nextStartedService.component?.className)

        val link = "https://webapp.example/p/42"
        assertEquals(link, shadowOf(webViewOf(start(Intent().putExtra(MainActivity.EXTRA_URL, link)))).lastLoadedUrl)
        val foreign = Intent().putExtra(MainActivity.EXTRA_URL, "https://elsewhere.example/p/42")
        assertEquals("https://webapp.example", shadowOf(webViewOf(start(foreign))).lastLoadedUrl)
    }
}
