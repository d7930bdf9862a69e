package site.pelribex.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebShellTest {

    private val app = RuntimeEnvironment.getApplication()
    private val offline = "file:///android_asset/offline.html"

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private class Request(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://webapp.example")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun offlineShowsTheOfflinePageAndAnswersSubRequestsEmpty() {
        network(validated = false)
        val web = webViewOf(start().get())
        val shadow = shadowOf(web)
        assertEquals(offline, shadow.lastLoadedUrl)
        val answer = shadow.webViewClient.shouldInterceptRequest(web, Request("https://webapp.example/api/feed", false))!!
        assertEquals(200, answer.statusCode)
        assertEquals(-1, answer.data.read())

        network(validated = true)
        assertNull(shadow.webViewClient.shouldInterceptRequest(web, Request("https://webapp.example/api/feed", false)))
        web.loadUrl("https://webapp.example/p/1")
        shadow.webViewClient.onReceivedError(web, Request("https://webapp.example/img/1.png", false), null)
        assertEquals("https://webapp.example/p/1", shadow.lastLoadedUrl)
        shadow.webViewClient.onReceivedError(web, Request("https://webapp.example/p/1"), null)
        assertEquals(offline, shadow.lastLoadedUrl)
    }

    @Test
    fun navigationStaysOnTheAppAndOpensOtherHostsOutside() {
        network(validated = true)
        val screen = start()
        val activity = screen.get()
        val web = webViewOf(activity)
        val shadow = shadowOf(web)
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, Request("https://m.webapp.example/u/budi")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, Request("https://news.example/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://news.example/a", opened.dataString)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, Request("mailto:budi@webapp.example")))
        assertEquals("mailto:budi@webapp.example", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("https://webapp.example", shadow.lastLoadedUrl)

        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        web.loadUrl(offline)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://webapp.example", shadow.lastLoadedUrl)

        val swipe = web.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadow.reloadInvocations)

        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/dm/budi")))
        assertEquals("https://webapp.example/dm/budi", shadow.lastLoadedUrl)
    }

    @Test
    fun pagePermissionsAndFileChooser() {
        network(validated = true)
        val activity = start().get()
        val web = webViewOf(activity)
        val chrome = shadowOf(web).webChromeClient
        val camera = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val refused = PageRequest(camera)
        chrome.onPermissionRequest(refused)
        assertTrue(refused.denied)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val allowed = PageRequest(camera)
        chrome.onPermissionRequest(allowed)
        assertArrayEquals(camera, allowed.granted)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(chrome.onShowFileChooser(web, { picked = it }, params))
        // Robolectric has no system WebView to parse the chooser's result: a stand-in reads the picked uri.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, m, a ->
            if (m.name == "parseFileChooserResult") (a[1] as Intent?)?.data?.let { arrayOf(it) } else null }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())
    }

    @Test
    fun bridgeAnswersThePageAndHapticScriptIsInjectedOnRemotePages() {
        network(validated = true)
        val activity = start().get()
        val web = webViewOf(activity)
        val shadow = shadowOf(web)
        val bridge = shadow.getJavascriptInterface("PelribexAndroid") as MainActivity.WebBridge
        val vibrator = activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        shadowOf(vibrator).setHasAmplitudeControl(true)
        bridge.haptic("success")
        assertArrayEquals(longArrayOf(0, 25, 30, 25), shadowOf(vibrator).pattern)
        bridge.showNotification("Hai", "Ada kabar baru", "https://webapp.example/notifications")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hai", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1.1", bridge.getVersion())
        assertEquals("android", bridge.getPlatform())

        shadow.webViewClient.onPageFinished(web, offline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadow.lastEvaluatedJavascript)
        shadow.webViewClient.onPageFinished(web, "https://webapp.example/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.assets.open("pelribex_haptic.js").reader().readText(), shadow.lastEvaluatedJavascript)
    }

    @Test
    fun asksForTheNotificationPermissionOnlyWhenNotHeld() {
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(start().get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(start().get()).lastRequestedPermission)
    }
}
