/*
 * Hosts a full-screen WebView inside a pull-to-refresh layout and connects the web page to Android
 * for inbound links, back presses, file picking, media permissions, vibration and notifications.
 * onCreate builds the view tree and configures the WebView and its clients before the first load,
 * then loads an inbound URL accepted by isAppUrl, or else the base URL. loadUrlSafely, the request
 * interceptor and onReceivedError all fall back to the bundled offline page when there is no
 * validated network or a main-frame load fails. The webViewReady flag, first set in
 * onPageFinished, holds the splash screen. After each remote page finishes, a bundled script is
 * injected, and page scripts can call the WebBridge interface, whose calls are moved to the UI
 * thread.
 */
package site.pelribex.app

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.os.VibrationEffect
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.appcompat.app.AppCompatActivity

import androidx.core.content.ContextCompat

import java.io.IOException

/**
 * Registered with AuthEvents from onCreate until onDestroy, so onMagicLink can reach this activity
 * only while it exists.
 */
class MainActivity : AppCompatActivity(), AuthEvents.Listener {

    companion object {
        /**
         * Read in onCreate and onNewIntent, where this extra takes precedence over the intent's
         * data URI.
         */
        const val EXTRA_URL = "extra_url"
        private const val BASE_URL = "https://webapp.example"
        /**
         * A host matches when it equals this value or ends with a dot followed by it, both here in
         * isAppUrl and in shouldOverrideUrlLoading.
         */
        private const val HOST = "webapp.example"
        private const val OFFLINE_URL = "file:///android_asset/offline.html"
        private const val HAPTIC_TAG = "PelribexHaptic"
    }

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var webView: WebView

    /**
     * Holds the page's pending file-chooser callback, at most one at a time. It is cleared before
     * it is answered so that it is invoked exactly once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var lastLoadError = false
    /**
     * False until the first onPageFinished, and nothing in this class resets it. The splash
     * therefore stays up only for the first load, including a load of the offline page.
     */
    private var webViewReady = false

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. parseResult turns the result into URIs, or null on cancel, and the page
     * gets that value.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = filePathCallback ?: return@registerForActivityResult
        filePathCallback = null
        cb.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(
                result.resultCode,
                result.data
            )
        )
    }

    /**
     * The grant result is ignored. onPermissionRequest has already denied the web request, so the
     * page has to ask again after the user grants.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate. The keep-on-screen condition is
        // polled until webViewReady becomes true.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { !webViewReady }

        super.onCreate(savedInstanceState)

        // Lets content draw under the system bars. API 30 and later use setDecorFitsSystemWindows,
        // and older versions use the deprecated layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            @Suppress("DEPRECATION")
            run {
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(0xFF5B8DEF.toInt())
            setProgressBackgroundColorSchemeColor(0xFF0F1218.toInt())
            setBackgroundColor(0xFF0A0C10.toInt())
        }

        webView = WebView(this).apply {
            setBackgroundColor(0xFF0A0C10.toInt())
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        swipe.addView(webView)
        root.addView(swipe)
        setContentView(root)

        // Keep the content below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Only the status-bar height is applied, as top padding on the refresh layout. The
            // insets are returned unconsumed, so child views still receive them.
            swipe.setPadding(0, topInset, 0, 0)
            insets
        }

        // setupWebView has to come before any loadUrl below, so that the clients, settings and
        // JavaScript bridge are already in place for the first page.
        setupWebView()
        setupBackHandler()
        requestNotificationPermissionIfNeeded()
        startPulseService()

        AuthEvents.addListener(this)

        // Example: an extra naming a page under HOST wins over any data URI. If the chosen value
        // fails isAppUrl or is absent, the base URL is loaded instead.
        val inboundUrl =
            intent?.getStringExtra(EXTRA_URL) ?: intent?.data?.toString()
        loadUrlSafely(inboundUrl?.takeIf { isAppUrl(it) } ?: BASE_URL)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Flushing writes in-memory cookies to persistent storage before the WebView is destroyed.
        // Failures in either step are swallowed so that teardown continues.
        AuthEvents.removeListener(this)
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
        try {
            webView.destroy()
        } catch (_: Exception) {
        }
    }

    override fun onMagicLink(url: String) {
        Log.d("MainActivity", "Magic link received")
        // The listener may be invoked off the main thread, while WebView must only be touched on
        // the UI thread. Blank URLs are ignored.
        runOnUiThread { if (url.isNotBlank()) webView.loadUrl(url) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the newest intent. Unlike onCreate, a URL that
        // fails isAppUrl is dropped and the current page stays.
        setIntent(intent)
        val u = intent.getStringExtra(EXTRA_URL) ?: intent.data?.toString()
        if (u != null && isAppUrl(u)) loadUrlSafely(u)
    }

    /**
     * Example: https on HOST or any subdomain of HOST passes. http fails the scheme test. A host
     * that merely ends with HOST but has no dot before it fails, because the suffix check includes
     * the leading dot.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host.equals(HOST, ignoreCase = true) ||
                host.endsWith(".$HOST", ignoreCase = true))
    }

    override fun onPause() {
        super.onPause()
        // This flag is updated on every pause and resume; it is cleared here and set again in
        // onResume.
        PelribexApp.isAppInForeground = false
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        PelribexApp.isAppInForeground = true
        // A pending magic link stored while the activity was not showing is taken here. post
        // defers the load until the view's message queue runs.
        val pendingUrl = TrustTokenManager.consumePendingMagicUrl(this)
        if (!pendingUrl.isNullOrBlank()) {
            Log.d("MainActivity", "Consuming pending magic link")
            webView.post { webView.loadUrl(pendingUrl) }
        }
        UpdateChecker.check(this)
    }

    override fun onStop() {
        super.onStop()
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Counts as online only when the active network has both INTERNET and VALIDATED. For example,
     * a network that is connected but not validated yields false and the offline page. A missing
     * ConnectivityManager or an exception yields true, so a load is still attempted.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return true
        return try {
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) && caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
        } catch (_: Exception) {
            true
        }
    }

    /**
     * When offline, the requested URL is discarded rather than queued. Leaving the offline page
     * later goes through the back handler or pull-to-refresh.
     */
    private fun loadUrlSafely(url: String) {
        if (!isNetworkAvailable()) {
            lastLoadError = true
            webView.loadUrl(OFFLINE_URL)
        } else {
            webView.loadUrl(url)
        }
    }

    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val current = webView.url ?: ""
                    if (current.startsWith("file://")) {
                        if (isNetworkAvailable()) {
                            webView.loadUrl(BASE_URL)
                        } else {
                            // Disabling this callback before re-dispatching lets onBackPressed
                            // reach the next handler or the activity's default instead of looping
                            // back here.
                            setEnabled(false)
                            onBackPressedDispatcher.onBackPressed()
                        }
                        return
                    }
                    if (webView.canGoBack()) webView.goBack()
                    else {
                        setEnabled(false)
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, requests for a new window load in this same WebView.
            setSupportMultipleWindows(false)
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends an app token to whatever user agent the WebView already reports, so every
            // request carries it.
            userAgentString = "$userAgentString PelribexApp/1.0"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so this setting applies only to this
            // instance.
            setAcceptThirdPartyCookies(webView, true)
        }

        WebView.setWebContentsDebuggingEnabled(false)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                swipe.setRefreshing(false)
                webViewReady = true
                CookieManager.getInstance().flush()

                if (url == null) return
                if (url.startsWith("file://")) return

                view?.postDelayed({ injectHapticScript() }, 250L)
            }

            // While offline, remote requests get an empty response instead of a network error.
            override fun shouldInterceptRequest(
                v: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                if (!isNetworkAvailable() && !url.startsWith("file://")) {
                    return try {
                        WebResourceResponse(
                            "text/plain", "utf-8", 200, "OK",
                            mapOf(
                                Pair("Cache-Control", "no-store")
                            ),
                            "".byteInputStream()
                        )
                    } catch (_: Exception) {
                        null
                    }
                }
                return null
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning false keeps navigation to HOST and its subdomains inside the WebView.
                // Any other URI, such as a mailto link, goes to an ACTION_VIEW intent, and true is
                // returned even when no app handles it, so the WebView never loads it.
                val uri = request?.url ?: return false
                val host = uri.host ?: ""
                if (host == HOST || host.endsWith(".$HOST")) return false

                val scheme = uri.scheme?.lowercase() ?: ""
                return when (scheme) {
                    "http",
                    "https",
                    -> {
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, uri)
                            )
                        } catch (_: Exception) {
                        }
                        true
                    }

                    else -> {
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, uri)
                            )
                        } catch (_: Exception) {
                        }
                        true
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame failures switch to the offline page. A failing subresource
                // leaves the current page in place.
                if (request?.isForMainFrame == true) {
                    lastLoadError = true
                    view?.loadUrl(OFFLINE_URL)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return

                // Maps web media resources to Android permissions. Other resource kinds map to
                // null and are not checked, but they are still included when request.resources is
                // granted in full.
                val needed = request.resources.mapNotNull {
                    when (it) {
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                            Manifest.permission.RECORD_AUDIO

                        PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                            Manifest.permission.CAMERA

                        else -> null
                    }
                }

                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        it
                    ) != PackageManager.PERMISSION_GRANTED
                }

                // Example: the page asks for audio and video, RECORD_AUDIO is held and CAMERA is
                // not. missing is then [CAMERA], so the system prompt is shown and this request is
                // denied.
                if (missing.isEmpty()) request.grant(request.resources)
                else {
                    permissionLauncher.launch(missing.toTypedArray())
                    request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?,
            ): Boolean {
                // Answers any previous chooser with null so that the page is not left waiting
                // before the new callback replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback

                val intent = try {
                    params?.createIntent()
                } catch (_: Exception) {
                    null
                }

                // Returning false tells the WebView the chooser was not shown, so the stored
                // callback is dropped first.
                if (intent == null) {
                    filePathCallback = null
                    return false
                }

                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (_: Exception) {
                    filePathCallback = null
                    false
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Stops the spinner at full progress as well, in addition to onPageFinished.
                if (newProgress >= 100) swipe.setRefreshing(false)
            }
        }

        // While offline, this goes through loadUrlSafely, which shows the offline page again or,
        // if the network has returned, loads the base URL. The spinner is stopped right away
        // rather than when the load ends.
        swipe.setOnRefreshListener {
            if (!isNetworkAvailable()) loadUrlSafely(BASE_URL)
            else webView.reload()
            swipe.setRefreshing(false)
        }

        // Methods marked @JavascriptInterface become callable from page scripts under this name.
        // The WebView calls them on its own background thread.
        webView.addJavascriptInterface(WebBridge(), "PelribexAndroid")
    }

    private fun startPulseService() {
        try {
            val intent = Intent(
                this,
                PulseService::class.java
            )
            // From API 26, a background start has to use startForegroundService. Any failure to
            // start is swallowed so that onCreate continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                    intent
                )
            } else {
                startService(intent)
            }
        } catch (_: Exception) {
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    private fun injectHapticScript() {
        try {
            val js = readAsset("pelribex_haptic.js")
            // readAsset returns an empty string on IOException, so a missing asset and an empty
            // file both end up at this warning.
            if (js.isEmpty()) {
                Log.w(HAPTIC_TAG, "pelribex_haptic.js is empty or missing!")
                return
            }
            Log.d(HAPTIC_TAG, "Injecting haptic script (${js.length} chars)")
            webView.evaluateJavascript(js) { result ->
                Log.d(HAPTIC_TAG, "inject result: $result")
            }
        } catch (e: Exception) {
            Log.e(HAPTIC_TAG, "inject error: ${e.message}", e)
        }
    }

    private fun readAsset(name: String): String = try {
        // Reads the whole asset as text, and use closes the reader even if reading throws.
        assets.open(name).bufferedReader().use { it.readText() }
    } catch (_: IOException) {
        ""
    }

    private fun vibrate(type: String) {
        try {
            // From API 31 the default vibrator comes from VibratorManager, and earlier versions
            // use the deprecated service. If neither is available, the method returns quietly.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            if (vibrator == null) {
                return
            }

            val hasVibrator = vibrator.hasVibrator()
            val hasAmplitude = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.hasAmplitudeControl()
            } else {
                false
            }
            Log.d(HAPTIC_TAG, "vibrate($type) - hasVibrator=$hasVibrator, hasAmplitude=$hasAmplitude")
            if (!hasVibrator) {
                Log.w(HAPTIC_TAG, "Device has NO vibrator")
                return
            }

            // Each type maps to a duration in milliseconds and an amplitude from 1 to 255. Unknown
            // types get 35 ms at amplitude 150.
            val (durationMs, amplitude) = when (type) {
                "light" -> Pair(25L, 120)
                "medium" -> Pair(40L, 180)
                "heavy" -> Pair(60L, 255)
                "success" -> Pair(50L, 220)
                "error" -> Pair(80L, 255)
                else -> Pair(35L, 150)
            }

            // Example: "heavy" is 60 ms at amplitude 255, giving timings [0, 30, 30, 30] and
            // amplitudes [0, 255, 0, 255]. That is no delay, a 30 ms buzz, a 30 ms pause, then
            // another 30 ms buzz. A repeat index of -1 plays it once.
            val multiStage = type == "success" || type == "error" || type == "heavy"
            val effect = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    when {
                        multiStage && hasAmplitude -> VibrationEffect.createWaveform(
                            longArrayOf(0L, durationMs / 2, 30L, durationMs / 2),
                            intArrayOf(0, amplitude, 0, amplitude), -1
                        )

                        // Without amplitude control, the timings-only waveform alternates off and
                        // on starting with off, so the pulse shape is the same at the default
                        // strength.
                        multiStage -> VibrationEffect.createWaveform(
                            longArrayOf(0L, durationMs / 2, 30L, durationMs / 2), -1
                        )

                        hasAmplitude -> VibrationEffect.createOneShot(
                            durationMs,
                            amplitude
                        )

                        else -> VibrationEffect.createOneShot(
                            durationMs, VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    }
                }

                else -> null
            }

            if (effect != null) {
                vibrator.vibrate(effect)
            } else {
                // effect is null only below API 26, where the deprecated pattern and duration
                // calls play the same timings.
                @Suppress("DEPRECATION")
                if (multiStage) {
                    val pattern = longArrayOf(0L, durationMs / 2, 30L, durationMs / 2)
                    vibrator.vibrate(pattern, -1)
                } else {
                    vibrator.vibrate(durationMs)
                }
            }
        } catch (e: Exception) {
            Log.e(HAPTIC_TAG, "vibrate() error: ${e.message}", e)
        }
    }

    inner class WebBridge {
        @JavascriptInterface
        fun haptic(type: String) {
            Log.d(HAPTIC_TAG, "WebBridge.haptic($type) called")
            runOnUiThread { vibrate(type) }
        }

        @JavascriptInterface
        fun showNotification(title: String, body: String, url: String) {
            // Notification display is also posted to the UI thread and uses the application
            // context rather than the activity.
            runOnUiThread {
                NotificationHelper.showGeneralNotification(
                    applicationContext,
                    title,
                    body,
                    url,
                    System.currentTimeMillis().toInt()
                )
            }
        }

        @JavascriptInterface
        fun getVersion(): String = "1.1"

        @JavascriptInterface
        fun getPlatform(): String = "android"
    }
}
