package site.pelribex.app

import D.e_2

import X0.C_2
import X0.j0_2
import X0.w_2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager

import c1.o_2

import f1.j_2
import f1.k_2
import f1.p_2
import f1.s_2
import f1.t_2
import f1.l_2

import g1.b_2

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import r0.f_2
import r0.m_2

import w.B_2
import w.F_2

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
        val replyInput = F_2.b(intent)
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

        w_2.j(w_2.a(f_2.p(j0_2(null), C_2.b))) { // I/O thread untuk network
            try {
                val success = sendReply(appContext, username, replyText)
                w_2.o(o_2.a) { // UI thread untuk update notifikasi
                    if (success) {
                        if (notifId != 0) {
                            try {
                                // A SecurityException here is swallowed, so a failed cancel is not
                                // reported as a failed send.
                                B_2(appContext).b.cancel(null, notifId)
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
                w_2.o(o_2.a) {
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
        val builder = s_2()
        builder.j = WebViewCookieJar() // share session cookie dengan WebView
        builder.s = b_2.b(15L, TimeUnit.SECONDS)
        builder.t = b_2.b(15L, TimeUnit.SECONDS)
        builder.r = b_2.b(20L, TimeUnit.SECONDS)
        // A new client is built for every reply; nothing is shared between calls.
        val client = t_2(builder)

        val formBuilder = m_2(7)
        formBuilder.f("username", toUsername)
        formBuilder.f("body",     text)
        val form = l_2(formBuilder.f as ArrayList<String>, formBuilder.g as ArrayList<String>)

        val req = e_2().apply {
            d(API_DM_SEND)
            b("Accept",           "application/json")
            b("X-Requested-With", "XMLHttpRequest")
            b("User-Agent",       "PelribexApp/1.0 (Android)")
            c("POST", form)
        }.a()

        // Any exception during the call gives false instead of propagating.
        return try {
            j1.i_2(client, req).c().use { resp ->
                if (!resp.b()) {
                    Log.d(TAG, "HTTP ${resp.g}")
                    return@use false
                }
                // Success needs a successful status and a body with "ok": true. A null body is
                // read as "{}" and gives false; a non-JSON body throws and is caught below as
                // false.
                val json = JSONObject(resp.j?.s() ?: "{}")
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
            B_2(ctx).b.cancel(null, notifId)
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
    class WebViewCookieJar : k_2 {
        override fun loadForRequest(url: p_2): List<j_2> {
            val cm      = CookieManager.getInstance()
            // With no cookie string for the URL, the request goes out without cookies.
            val rawCookie = cm.getCookie(url.h) ?: return emptyList()
            val result  = mutableListOf<j_2>()
            // A header such as "a=1; b=2" is split into "a=1" and "b=2" and each is parsed alone.
            // A pair that fails to parse is skipped, so the rest are still sent.
            for (part in rawCookie.split(";")) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                try {
                    n1.l_2.u(url, trimmed)?.let { result.add(it) }
                } catch (_: Exception) {}
            }
            return result
        }

        /**
         * Cookies from responses are dropped, so these requests never change the WebView cookie
         * store.
         */
        override fun saveFromResponse(url: p_2, cookies: List<j_2>) {
            // Biarkan WebView sendiri yang manage cookie-nya
        }
    }
}
