package site.pelribex.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.PelribexStubServer

/** The stand-in server on a fresh copy of stubs/data.json, reached through the test's hosts file. */
object Backend {
    val dataFile = File("target/stub-data.json")
    private var server: PelribexStubServer? = null

    fun start() {
        File("stubs/data.json").copyTo(dataFile, overwrite = true)
        server = PelribexStubServer(dataFile, File("stubs/avatars"), File(System.getProperty("test.server.keystore")))
            .also { it.start() }
    }

    fun stop() { server?.stop(); server = null }

    fun data() = JSONObject(dataFile.readText())

    fun edit(change: (JSONObject) -> Unit) = data().also(change).let { dataFile.writeText(it.toString()) }

    /** The session cookie that the web app sets in the WebView after login. */
    fun signIn() = PelribexStubServer.sessionCookies(dataFile).forEach { (url, cookie) ->
        CookieManager.getInstance().setCookie(url, cookie)
    }
}

fun network(validated: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Runs the main looper until [done] holds, while the app's background threads work. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

fun webViewOf(activity: Activity): WebView = find(activity.window.decorView) as WebView

private fun find(view: View): View? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
}
