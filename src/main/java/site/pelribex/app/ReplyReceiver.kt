package site.pelribex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * ReplyReceiver — receives inline reply dari notifikasi DM langsung dari
 * notification shade, TANPA perlu buka app.
 *
 * Flow:
 *   1. User reply dari notifikasi → RemoteInput collect teks
 *   2. BroadcastReceiver terima teks + username + notif_id + deep link dari extras
 *   3. Kirim POST /api/dm/send via OkHttp (background thread, pakai
 *      session cookie yang sudah dimiliki user)
 *   4. Setelah sukses, hapus notifikasi; kalau gagal, tampilkan notifikasi error
 *
 * Session cookie: OkHttp harus authenticate seperti WebView.
 * Kita pakai CookieManager untuk baca cookie WebView,
 * lalu inject ke OkHttp request via WebViewCookieJar.
 */
class ReplyReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_REPLY       = "site.pelribex.app.ACTION_REPLY"
        const val KEY_REPLY_TEXT     = "key_reply_text"
        const val EXTRA_USERNAME     = "extra_username"
        const val EXTRA_NOTIF_ID     = "extra_notif_id"
        const val EXTRA_DEEP_LINK    = "extra_deep_link"

        private const val TAG         = "ReplyReceiver"
        private const val BASE_URL    = "https://chat.example"
        private const val API_DM_SEND = "${BASE_URL}/api/dm/send"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != ACTION_REPLY) return

        // Ambil teks dari RemoteInput
        val replyInput = RemoteInput.getResultsFromIntent(intent)
        // Missing input or extras become empty strings, so the single check below covers null and
        // blank alike. Whitespace-only text trims to empty.
        val replyText  = replyInput?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim() ?: ""
        val username   = intent.getStringExtra(EXTRA_USERNAME) ?: ""
        // 0 is the default when the extra is absent and means no notification: nothing is
        // cancelled or replaced for it.
        val notifId    = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        // This fallback is used only as the link of the error notification.
        val deepLink   = intent.getStringExtra(EXTRA_DEEP_LINK) ?: "${BASE_URL}/dm"

        Log.d(TAG, "Reply received: to=$username text_len=${replyText.length}")

        if (replyText.isEmpty() || username.isEmpty()) {
            if (notifId != 0) {
                updateNotificationError(
                    context, notifId, deepLink, username,
                    "Pesan kosong, tidak terkirim"
                )
            }
            return
        }

        // The pending result keeps the broadcast alive after onReceive returns. finish() sits in
        // the finally block so it runs on every path.
        val pendingResult = goAsync()
        val appContext    = context.applicationContext

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { // I/O thread untuk network
            try {
                val success = sendReply(appContext, username, replyText)
                withContext(Dispatchers.Main) { // UI thread untuk update notifikasi
                    if (success) {
                        if (notifId != 0) {
                            try {
                                // A SecurityException here is swallowed, so a failed cancel is not
                                // reported as a failed send.
                                NotificationManagerCompat.from(appContext).cancel(notifId)
                            } catch (_: SecurityException) {}
                        }
                        Log.d(TAG, "Reply sent OK")
                    } else {
                        if (notifId != 0) {
                            updateNotificationError(
                                appContext, notifId, deepLink, username,
                                "Gagal terkirim. Buka app untuk coba lagi."
                            )
                        }
                        Log.w(TAG, "Reply send FAILED")
                    }
                }
            } catch (e: Exception) {
                // Only exceptions raised outside sendReply's own try land here, such as while
                // building the client or request. They show the same message as an unsuccessful
                // send.
                Log.e(TAG, "Reply error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    if (notifId != 0) {
                        updateNotificationError(
                            appContext, notifId, deepLink, username,
                            "Gagal terkirim. Buka app untuk coba lagi."
                        )
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * POST /api/dm/send via OkHttp.
     * Session cookie diambil dari CookieManager global (sama yang WebView pakai),
     * otomatis terkirim karena kita pakai CookieJar yang wrap CookieManager WebView.
     */
    private suspend fun sendReply(ctx: Context, toUsername: String, text: String): Boolean {
        // A new client is built for every reply; nothing is shared between calls.
        val client = OkHttpClient.Builder()
            .cookieJar(WebViewCookieJar()) // share session cookie dengan WebView
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(20L, TimeUnit.SECONDS)
            .build()

        val form = FormBody.Builder()
            .add("username", toUsername)
            .add("body",     text)
            .build()

        val req = Request.Builder().apply {
            url(API_DM_SEND)
            header("Accept",           "application/json")
            header("X-Requested-With", "XMLHttpRequest")
            header("User-Agent",       "PelribexApp/1.0 (Android)")
            method("POST", form)
        }.build()

        // Any exception during the call gives false instead of propagating.
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.d(TAG, "HTTP ${resp.code}")
                    return@use false
                }
                // Success needs a successful status and a body with "ok": true. A null body is
                // read as "{}" and gives false; a non-JSON body throws and is caught below as
                // false.
                val json = JSONObject(resp.body?.string() ?: "{}")
                json.optBoolean("ok", false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "send error: ${e.message}")
            false
        }
    }

    /** Update notifikasi ke state "gagal terkirim" agar user tahu */
    internal fun updateNotificationError(
        ctx: Context, notifId: Int,
        deepLink: String, username: String, message: String
    ) {
        // Every exception is swallowed, so reporting an error never throws to the caller.
        try {
            // Hapus notif lama
            NotificationManagerCompat.from(ctx).cancel(notifId)
            // Tampilkan error notif
            NotificationHelper.showGeneralNotification(
                ctx,
                "Gagal kirim ke @$username",
                message,
                deepLink,
                notifId,
                "error",
                null,
                1
            )
        } catch (_: Exception) {}
    }

    /**
     * CookieJar yang bridge ke WebView CookieManager.
     * Dengan CookieJar ini, OkHttp akan pakai cookie
     * yang sama dengan yang WebView pakai — server lihat identitas yang sama.
     */
    class WebViewCookieJar : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cm      = CookieManager.getInstance()
            // With no cookie string for the URL, the request goes out without cookies.
            val rawCookie = cm.getCookie(url.toString()) ?: return emptyList()
            val result  = mutableListOf<Cookie>()
            // A header such as "a=1; b=2" is split into "a=1" and "b=2" and each is parsed alone.
            // A pair that fails to parse is skipped, so the rest are still sent.
            for (part in rawCookie.split(";")) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                try {
                    Cookie.parse(url, trimmed)?.let { result.add(it) }
                } catch (_: Exception) {}
            }
            return result
        }

        /**
         * Cookies from responses are dropped, so these requests never change the WebView cookie
         * store.
         */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Biarkan WebView sendiri yang manage cookie-nya
        }
    }
}
