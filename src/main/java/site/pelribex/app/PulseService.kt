/*
 * Runs a foreground service that polls a pulse endpoint on a coroutine loop and turns new direct
 * messages and activity into system notifications. Each pass fetches JSON using the WebView's
 * session cookies and parses it into a PulseResult. The loop then backs off, tries a trust-token
 * reauth, or compares the latest ids against persisted high-water marks before notifying. The last
 * seen ids, the baseline flag and the trust-attempt flag live in SharedPreferences, so a restart
 * neither re-announces old items nor repeats token issuance. All three notify paths return early
 * while the app is in the foreground.
 */
package site.pelribex.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class PulseService : Service() {

    /**
     * Endpoints, preference keys and timing constants; the pulse, trust and avatar URLs are all
     * built from BASE_URL.
     */
    companion object {
        private const val TAG = "PulseService"
        private const val BASE_URL = "https://pulse-social.example"
        private const val PULSE_URL_BASE = "$BASE_URL/api/pulse"
        private const val TRUST_ISSUE_URL = "$BASE_URL/api/trust-issue"
        private const val TRUST_REAUTH_URL = "$BASE_URL/api/trust-reauth"
        private const val AVATAR_BASE = "$BASE_URL/uploads/avatars/"
        private const val PREFS = "pulse_state"
        private const val KEY_NOTIF_ID = "last_notif_id"
        private const val KEY_DM_ID = "last_dm_id"
        private const val KEY_INIT = "init_done"
        private const val KEY_TRUST_ATTEMPTED = "trust_attempted"
        /**
         * Delay between polls while the app is in the foreground, and also after a reauth that
         * produced a magic link.
         */
        private const val POLL_INTERVAL_FOREGROUND_MS = 10_000L
        private const val POLL_INTERVAL_BACKGROUND_MS = 20_000L
        /**
         * Used when the fetch fails, parsing fails, an unexpected exception is thrown, or reauth
         * yields nothing.
         */
        private const val POLL_INTERVAL_ERROR_MS = 45_000L
        /**
         * A DM alert is skipped if one was attempted less than this many milliseconds earlier.
         */
        private const val DEDUP_WINDOW_MS = 4_000L
        /**
         * Upper bound, including the trailing ellipsis, that truncateSafe applies to DM and
         * notification bodies.
         */
        private const val MAX_BODY_CHARS = 160

        /**
         * On API 26 and above the service must be started with startForegroundService, which is
         * why onCreate calls startForeground right away.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, PulseService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i) else ctx.startService(i)
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, PulseService::class.java)) }
    }

    private lateinit var prefs: SharedPreferences
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * High-water marks for the newest notification and DM ids already handled; loaded in onCreate
     * and only ever raised.
     */
    private var lastNotifId = 0L
    private var lastDmId    = 0L
    /**
     * False until the first successful authenticated poll records a baseline, so the backlog
     * present at install is not announced.
     */
    private var hasInit     = false
    private var lastDmNotifAt = 0L

    /**
     * In-memory guards so reauth and token issuance do not overlap; trustAttempted is also
     * persisted so issuance is tried at most once until it fails.
     */
    private var reauthInFlight     = false
    private var trustAttempted     = false
    private var trustIssueInFlight = false

    /**
     * Built on first use; the cookie jar lets every request carry whatever session the in-app
     * WebView holds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(WebViewCookieJar())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // State must be restored before the loop starts, because fetchPulse and handleResult read
        // these fields immediately.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        lastNotifId    = prefs.getLong(KEY_NOTIF_ID, 0L)
        lastDmId       = prefs.getLong(KEY_DM_ID, 0L)
        hasInit        = prefs.getBoolean(KEY_INIT, false)
        trustAttempted = prefs.getBoolean(KEY_TRUST_ATTEMPTED, false)

        AvatarLoader.init(this)

        // Promotes the service to the foreground with notification id 9001, as required after
        // startForegroundService.
        startForeground(
            9001,
            NotificationHelper.buildServiceNotification(this)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reuse the running loop instead of launching a second poller;
        // START_STICKY asks the system to recreate the service after it is killed.
        if (job?.isActive != true) job = scope.launch { loop() }
        return START_STICKY
    }

    /**
     * Cancelling the scope also stops any trust-token coroutine launched by issueTrustTokenAsync.
     */
    override fun onDestroy() { job?.cancel(); scope.cancel(); super.onDestroy() }

    /**
     * The poll cycle: fetch, pick the next delay from the outcome, maybe issue a trust token, then
     * sleep with up to 999 ms of random jitter.
     */
    private suspend fun loop() {
        delay(1_500L)
        // Exits once the coroutine's Job is cancelled; a missing Job is treated as active.
        while (coroutineContext[Job]?.isActive != false) {
            try {
                val result = fetchPulse()
                val delayMs = when {
                    result == null -> POLL_INTERVAL_ERROR_MS
                    // When the server reports the session as unauthenticated, a successful
                    // magic-link request shortens the wait to 10 s so the next poll can see the
                    // restored session sooner.
                    !result.authenticated ->
                        if (tryReauthIfPossible()) POLL_INTERVAL_FOREGROUND_MS else POLL_INTERVAL_ERROR_MS
                    else -> {
                        handleResult(result)
                        if (!PelribexApp.isAppInForeground)
                            POLL_INTERVAL_BACKGROUND_MS else POLL_INTERVAL_FOREGROUND_MS
                    }
                }
                // Runs once per authenticated poll; the flag is set and persisted before the
                // request starts, and issueTrustTokenAsync clears it again on failure so a later
                // poll retries.
                if (result?.authenticated == true && !trustAttempted &&
                    !trustIssueInFlight && !TrustTokenManager.hasToken(this)) {
                    trustAttempted = true
                    prefs.edit().putBoolean(KEY_TRUST_ATTEMPTED, true).apply()
                    issueTrustTokenAsync()
                }
                delay(delayMs + Random.nextInt(1_000))
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                Log.w(TAG, "poll error: ${e.message}")
                delay(POLL_INTERVAL_ERROR_MS + Random.nextInt(1_000))
            }
        }
    }

    /**
     * The first call only records the current ids as a baseline and persists them without
     * notifying. Later calls alert for DMs and notifications whose ids exceed the stored marks,
     * then advance the marks. Example: stored notif 100, response latest 103 with recent ids 101,
     * 102 and 103 gives three individual alerts, and the mark moves to 103.
     */
    private fun handleResult(r: PulseResult) {
        if (!hasInit) {
            lastNotifId = r.latestNotifId
            lastDmId    = r.latestDmId
            hasInit     = true
            persist()
            Log.d(TAG, "init: notif=$lastNotifId dm=$lastDmId")
            return
        }

        val dmFresh    = r.latestDmId    > lastDmId
        val notifFresh = r.latestNotifId > lastNotifId

        if (dmFresh && r.dmUnread > 0 && !r.dmMuted) maybeNotifyDm(r)

        if (notifFresh && r.notifUnread > 0) {
            // Per-type counts are rebuilt for each fresh batch. Example: two new "like" items and
            // one "follow" give like=2 and follow=1, and each alert is then shown with its type's
            // count.
            groupCounters.clear()

            if (r.notifRecent.isNotEmpty()) {
                for (item in r.notifRecent) {
                    if (item.id > lastNotifId) {
                        val key = item.type.ifEmpty { "general" }
                        groupCounters[key] = (groupCounters[key] ?: 0) + 1
                    }
                }

                // The second pass runs after counting so every alert of a type carries the final
                // count for the batch.
                for (item in r.notifRecent) {
                    if (item.id > lastNotifId) {
                        showIndividualNotif(item, r)
                    }
                }

            } else {
                // When the server sends no per-item list, the single latest_* notification fields
                // are used instead.
                maybeNotifyGeneralSingle(r)
            }
        }

        // Marks are advanced even when nothing was shown, such as when the app is in the
        // foreground or the DM is muted, so those items are not alerted later.
        if (r.latestDmId    > lastDmId)    lastDmId    = r.latestDmId
        if (r.latestNotifId > lastNotifId) lastNotifId = r.latestNotifId
        persist()
    }

    /**
     * The dedup timestamp is updated before the foreground check, so a DM seen in the foreground
     * still starts the 4 s window.
     */
    private fun maybeNotifyDm(r: PulseResult) {
        val now = System.currentTimeMillis()
        if (now - lastDmNotifAt < DEDUP_WINDOW_MS) return
        lastDmNotifAt = now

        if (PelribexApp.isAppInForeground) return

        val senderUsername = r.dmSenderUsername
        val title = buildDmTitle(r)
        val preview = buildDmPreview(r)
        val url     = if (senderUsername.isNotEmpty()) "$BASE_URL/dm/$senderUsername"
                      else "$BASE_URL/dm"
        // The tag is the sender's username when known; otherwise it is derived from the DM id, as
        // in "unknown_57".
        val tag     = if (senderUsername.isNotEmpty()) senderUsername else "unknown_${r.latestDmId}"

        // Avatar fields hold a file name that is appended to AVATAR_BASE; an empty name is passed
        // on as an empty URL.
        val avatarUrl = if (r.dmSenderAvatar.isNotEmpty()) "$AVATAR_BASE${r.dmSenderAvatar}" else ""
        val bitmap    = AvatarLoader.load(this, avatarUrl, client,
            r.dmSenderName.ifEmpty { r.dmSenderUsername })

        NotificationHelper.showDmNotification(
            this, title, preview, url, tag, bitmap, r.dmUnread)
        Log.d(TAG, "DM notif: $title | $preview")
    }

    /**
     * Filled by handleResult for the current batch and read by showIndividualNotif; only these two
     * methods touch it.
     */
    private val groupCounters = mutableMapOf<String, Int>()
    private fun maybeNotifyGeneralSingle(r: PulseResult) {
        if (PelribexApp.isAppInForeground) return
        // Nothing is shown when the response names neither a type nor an actor.
        if (r.notifType.isEmpty() && r.notifActorUsername.isEmpty()) return
        val title = buildNotifTitleFromParts(r.notifType, r.notifActorName, r.notifActorUsername)
        val body  = buildNotifBodyFromParts(r.notifType, r.notifPreview)
        val url   = buildNotifUrlFromParts(r.notifType, r.notifActorUsername, r.notifTargetId)
        // Tags group alerts by actor and type, so repeated likes from one user map to the same id.
        val tag   = if (r.notifActorUsername.isNotEmpty()) "actor_${r.notifActorUsername}_${r.notifType}"
                    else "notif_${r.latestNotifId}"
        // This gives the same 0..499 range as showIndividualNotif.
        val notifId = Math.floorMod(tag.hashCode(), 500)
        NotificationHelper.showGeneralNotification(
            this, title, body, url, notifId,
            r.notifType.ifEmpty { "general" }, null, 1
        )
    }

    /**
     * floorMod keeps the id non-negative even for negative hash codes: a hash of -7 becomes 493.
     */
    private fun showIndividualNotif(item: NotifItem, r: PulseResult) {
        if (PelribexApp.isAppInForeground) return
        val title = buildNotifTitleFromParts(item.type, item.actorName, item.actorUsername)
        val body  = buildNotifBodyFromParts(item.type, item.preview)
        val url   = buildNotifUrlFromParts(item.type, item.actorUsername, item.targetId)
        val tag   = if (item.actorUsername.isNotEmpty()) "actor_${item.actorUsername}_${item.type}"
                    else "notif_${item.id}"
        val notifId = Math.floorMod(tag.hashCode(), 500)

        val avatarUrl = if (item.actorAvatar.isNotEmpty()) "$AVATAR_BASE${item.actorAvatar}" else ""
        val bitmap = AvatarLoader.load(this, avatarUrl, client,
            item.actorName.ifEmpty { item.actorUsername })

        // Falls back to 1 if the type was not counted, for example when called outside a
        // handleResult batch.
        val count = groupCounters[item.type.ifEmpty { "general" }] ?: 1

        NotificationHelper.showGeneralNotification(
            this, title, body, url, notifId,
            item.type.ifEmpty { "general" }, bitmap, count
        )
        Log.d(TAG, "Notif #${item.id} ($count/${item.type}): $title")
    }

    private fun buildDmTitle(r: PulseResult): String = when {
        r.dmSenderName.isNotEmpty()     -> "Pesan dari ${r.dmSenderName}"
        r.dmSenderUsername.isNotEmpty() -> "Pesan dari @${r.dmSenderUsername}"
        else                            -> "Pesan Baru"
    }

    /**
     * Matching is case-insensitive; image and voice messages get fixed captions, and any other
     * type shows the body.
     */
    private fun buildDmPreview(r: PulseResult): String = when (r.dmMessageType.lowercase()) {
        "image" -> "📷 Mengirim foto"
        "voice" -> "🎤 Voice note"
        else -> {
            // Collapses runs of whitespace and newlines to single spaces before truncating, so
            // previews fit on one line.
            val clean = r.dmBody.replace(Regex("\\s+"), " ").trim()
            if (clean.isEmpty()) "Buka Pelribex untuk lihat pesan" else truncateSafe(clean, MAX_BODY_CHARS)
        }
    }

    private fun buildNotifTitleFromParts(type: String, actorName: String, actorUsername: String): String {
        val safe = actorName.ifEmpty { if (actorUsername.isNotEmpty()) "@$actorUsername" else "Seseorang" }
        return when (type) {
            "follow"             -> "$safe mulai mengikuti kamu"
            "follower_income"    -> "💰 Pendapatan follower masuk"
            "like"               -> "$safe menyukai postinganmu"
            "comment_like"       -> "$safe menyukai komentarmu"
            "comment"            -> "$safe mengomentari postinganmu"
            "new_post"           -> "$safe membuat postingan baru"
            "transfer_received"  -> "$safe mengirim SCH ke kamu"
            "couple_request"     -> "$safe mengirim permintaan couple"
            "couple_accepted"    -> "$safe menerima permintaan couple"
            "family_invite"      -> "$safe mengundang kamu ke Family"
            "family_invite_accepted" -> "$safe menerima undangan Family"
            "family_removed"     -> "$safe mengeluarkan kamu dari Family"
            "story_like"         -> "$safe menyukai story kamu"
            "comment_reply"      -> "$safe membalas komentarmu"
            "repost"             -> "$safe membagikan ulang postinganmu"
            else                 -> "Aktivitas baru dari $safe"
        }
    }

    /**
     * A non-empty preview always wins; the per-type call to action is used only when the preview
     * is blank.
     */
    private fun buildNotifBodyFromParts(type: String, preview: String): String {
        val clean = preview.replace(Regex("\\s+"), " ").trim()
        if (clean.isNotEmpty()) return truncateSafe(clean, MAX_BODY_CHARS)
        return when (type) {
            "follow"             -> "Ketuk untuk lihat profilnya"
            "follower_income"    -> "Ketuk untuk lihat dompetmu"
            "like"               -> "Ketuk untuk lihat postinganmu"
            "comment_like"       -> "Ketuk untuk lihat komentarmu"
            "comment"            -> "Ketuk untuk lihat komentarnya"
            "new_post"           -> "Ketuk untuk lihat postingannya"
            "transfer_received"  -> "Ketuk untuk lihat riwayat transfer"
            "couple_request"     -> "Ketuk untuk lihat permintaannya"
            "couple_accepted"    -> "Ketuk untuk lihat profilnya"
            "family_invite"      -> "Ketuk untuk lihat undangan Family"
            "family_invite_accepted" -> "Ketuk untuk lihat Family"
            "family_removed"     -> "Ketuk untuk lihat Family"
            "story_like"         -> "Ketuk untuk lihat yang menyukai story"
            "comment_reply"      -> "Ketuk untuk lihat balasannya"
            "repost"             -> "Ketuk untuk lihat postinganmu"
            else                 -> "Buka Pelribex untuk lihat"
        }
    }

    /**
     * Post-related types need a positive target id. Example: "like" with targetId 42 opens
     * "$BASE_URL/p/42", and with 0 falls back to the notifications page.
     */
    private fun buildNotifUrlFromParts(type: String, actor: String, targetId: Long): String = when (type) {
        "family_invite"         -> "$BASE_URL/family"
        "family_invite_accepted" -> "$BASE_URL/family"
        "family_removed"         -> "$BASE_URL/family"
        "follow", "couple_accepted" -> if (actor.isNotEmpty()) "$BASE_URL/u/$actor" else "$BASE_URL/notifications"
        "transfer_received"      -> "$BASE_URL/bank/transfers"
        "couple_request"         -> "$BASE_URL/couple"
        "follower_income"        -> "$BASE_URL/bank/transactions"
        "like", "comment_like", "comment", "new_post", "comment_reply", "repost" -> if (targetId > 0) "$BASE_URL/p/$targetId" else "$BASE_URL/notifications"
        "story_like"             -> if (targetId > 0) "$BASE_URL/stories/$targetId/likers" else "$BASE_URL/notifications"
        else                     -> "$BASE_URL/notifications"
    }

    /**
     * Returns true only when a magic link was obtained. In the foreground it is emitted to
     * listeners right away; otherwise it is saved for the app to use when it next opens.
     */
    private suspend fun tryReauthIfPossible(): Boolean {
        if (reauthInFlight) return false
        // Without a stored trust token there is nothing to exchange, so the caller falls back to
        // the error interval.
        val token = TrustTokenManager.getToken(this) ?: return false
        reauthInFlight = true
        try {
            val magicUrl = requestMagicLink(token) ?: return false
            Log.d(TAG, "Magic link received")
            if (PelribexApp.isAppInForeground) {
                AuthEvents.emitMagicLink(magicUrl)
            } else {
                TrustTokenManager.savePendingMagicUrl(this, magicUrl)
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "reauth error: ${e.message}")
            return false
        } finally { reauthInFlight = false }
    }

    /**
     * Fire-and-forget on the service scope; both a null result and an exception reset the attempt
     * flag in memory and in preferences.
     */
    private fun issueTrustTokenAsync() {
        if (trustIssueInFlight) return
        trustIssueInFlight = true
        scope.launch {
            try {
                val newToken = issueTrustToken()
                if (newToken != null) Log.d(TAG, "Trust token issued (${newToken.length} chars)")
                else {
                    Log.w(TAG, "Trust token issue failed")
                    trustAttempted = false
                    prefs.edit().putBoolean(KEY_TRUST_ATTEMPTED, false).apply()
                }
            } catch (e: Exception) {
                Log.w(TAG, "issueTrustToken error: ${e.message}")
                trustAttempted = false
                prefs.edit().putBoolean(KEY_TRUST_ATTEMPTED, false).apply()
            } finally { trustIssueInFlight = false }
        }
    }

    /**
     * Posts a device label and accepts only an ok response whose data.token is exactly 64
     * characters after trimming; the token is saved with its expiry before being returned.
     */
    private suspend fun issueTrustToken(): String? = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder().add("device_label", "Android").build()
            val req = Request.Builder()
                .url(TRUST_ISSUE_URL)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("User-Agent", "PelribexApp/1.0 (Android)")
                .post(formBody).build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) { Log.d(TAG, "trust-issue HTTP ${res.code}"); return@withContext null }
                val json = JSONObject(res.body?.string() ?: return@withContext null)
                if (!json.optBoolean("ok", false)) return@withContext null
                val data = json.optJSONObject("data") ?: return@withContext null
                val token = data.optString("token", "").trim()
                if (token.length != 64) return@withContext null
                val expiresAt = data.optString("expires_at", "")
                // Without a parseable expiry, assume 90 days
                val expiryMs = if (expiresAt.isNotEmpty()) {
                    try {
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                            .parse(expiresAt)?.time ?: (System.currentTimeMillis() + 90L * 86400 * 1000)
                    } catch (e: Exception) { System.currentTimeMillis() + 90L * 86400 * 1000 }
                } else System.currentTimeMillis() + 90L * 86400 * 1000
                TrustTokenManager.saveToken(this@PulseService, token, expiryMs)
                token
            }
        } catch (e: Exception) {
            Log.w(TAG, "issueTrustToken exception: ${e.message}"); null
        }
    }

    /**
     * Exchanges the trust token for a magic sign-in URL; any failure or an empty magic_url gives
     * null.
     */
    private suspend fun requestMagicLink(trustToken: String): String? = withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder().add("token", trustToken).build()
            val req = Request.Builder()
                .url(TRUST_REAUTH_URL)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("User-Agent", "PelribexApp/1.0 (Android)")
                .post(formBody).build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) {
                    Log.d(TAG, "trust-reauth HTTP ${res.code}")
                    // A 401 means the server rejected the token, so the stored one is cleared.
                    if (res.code == 401) TrustTokenManager.clearToken(this@PulseService)
                    return@withContext null
                }
                val json = JSONObject(res.body?.string() ?: return@withContext null)
                if (!json.optBoolean("ok", false)) return@withContext null
                val data = json.optJSONObject("data") ?: return@withContext null
                data.optString("magic_url", "").trim().ifEmpty { null }
            }
        } catch (e: Exception) {
            Log.w(TAG, "requestMagicLink exception: ${e.message}"); null
        }
    }

    /**
     * Before a baseline exists it asks from id 0; afterwards only from the last handled
     * notification id.
     */
    private suspend fun fetchPulse(): PulseResult? = withContext(Dispatchers.IO) {
        val sinceNotif = if (hasInit) lastNotifId else 0L
        val url = "${PULSE_URL_BASE}?since_notif_id=$sinceNotif"

        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("User-Agent", "PelribexApp/1.0 (Android)")
            .cacheControl(CacheControl.Builder().noCache().noStore().build())
            .build()

        client.newCall(request).execute().use { res ->
            if (!res.isSuccessful) {
                Log.d(TAG, "pulse HTTP ${res.code}")
                return@withContext null
            }
            parsePulse(res.body?.string() ?: return@withContext null)
        }
    }

    /**
     * Returns null when ok is false or the JSON is malformed. Missing fields default to empty
     * strings, zero or false, except the DM message type, which defaults to "text".
     */
    private fun parsePulse(body: String): PulseResult? {
        return try {
            val j = JSONObject(body)
            if (!j.optBoolean("ok", false)) return null

            val recentArr = j.optJSONArray("notif_recent") ?: JSONArray()
            val recentList = mutableListOf<NotifItem>()
            for (i in 0 until recentArr.length()) {
                // Entries in notif_recent that are not JSON objects are skipped.
                val obj = recentArr.optJSONObject(i) ?: continue
                recentList.add(NotifItem(
                    id            = obj.optLong("id", 0L),
                    type          = obj.optString("type", "").trim(),
                    actorName     = obj.optString("actor_name", "").trim(),
                    actorUsername = obj.optString("actor_username", "").trim(),
                    actorAvatar   = obj.optString("actor_avatar", "").trim(),
                    preview       = obj.optString("preview", "").trim(),
                    targetType    = obj.optString("target_type", "").trim(),
                    targetId      = obj.optLong("target_id", 0L),
                ))
            }

            PulseResult(
                authenticated = j.optBoolean("authenticated", false),
                notifUnread   = j.optInt("notif_unread", 0),
                dmUnread      = j.optInt("dm_unread", 0),
                latestNotifId = j.optLong("latest_notif_id", 0L),
                latestDmId    = j.optLong("latest_dm_id", 0L),
                dmMuted       = j.optBoolean("latest_dm_is_muted", false),
                notifType          = j.optString("latest_notif_type", "").trim(),
                notifActorName     = j.optString("latest_notif_actor_name", "").trim(),
                notifActorUsername = j.optString("latest_notif_actor_username", "").trim(),
                notifPreview       = j.optString("latest_notif_preview", "").trim(),
                notifTargetType    = j.optString("latest_notif_target_type", "").trim(),
                notifTargetId      = j.optLong("latest_notif_target_id", 0L),
                notifRecent        = recentList,
                dmSenderName       = j.optString("latest_dm_sender_name", "").trim(),
                dmSenderUsername   = j.optString("latest_dm_sender_username", "").trim(),
                dmSenderAvatar     = j.optString("latest_dm_sender_avatar", "").trim(),
                dmMessageType      = j.optString("latest_dm_message_type", "text").trim(),
                dmBody             = j.optString("latest_dm_body", "").trim(),
            )
        } catch (e: Exception) { Log.w(TAG, "parsePulse: ${e.message}"); null }
    }

    /**
     * Also sets the init flag, so the baseline saved by the first handleResult call survives a
     * restart.
     */
    private fun persist() {
        prefs.edit()
            .putLong(KEY_NOTIF_ID, lastNotifId)
            .putLong(KEY_DM_ID, lastDmId)
            .putBoolean(KEY_INIT, true)
            .apply()
    }

    /**
     * Returns at most max characters including the ellipsis. Example with max 160: normally 159
     * chars plus "…"; if index 158 is a high surrogate, the cut moves to 158 so its pair is not
     * split.
     */
    private fun truncateSafe(s: String, max: Int): String {
        if (s.length <= max) return s
        // Step back one more char so a surrogate pair is never split
        val cut = if (max - 1 > 0 && Character.isHighSurrogate(s[max - 2])) max - 2 else max - 1
        return s.substring(0, cut).trimEnd() + "…"
    }

    /**
     * One entry of the notif_recent array; ids are compared with lastNotifId to decide what is
     * new.
     */
    data class NotifItem(val id: Long, val type: String, val actorName: String,
        val actorUsername: String, val actorAvatar: String, val preview: String,
        val targetType: String, val targetId: Long)

    /**
     * The parsed pulse response: auth state, unread counts, the newest ids, the latest_* fields
     * for the newest notification and DM, and the recent list.
     */
    data class PulseResult(val authenticated: Boolean, val notifUnread: Int, val dmUnread: Int,
        val latestNotifId: Long, val latestDmId: Long, val dmMuted: Boolean,
        val notifType: String, val notifActorName: String, val notifActorUsername: String,
        val notifPreview: String, val notifTargetType: String, val notifTargetId: Long,
        val notifRecent: List<NotifItem>,
        val dmSenderName: String, val dmSenderUsername: String,
        val dmSenderAvatar: String, val dmMessageType: String, val dmBody: String)

    /**
     * Only supplies cookies: responses are not stored, and each request reads the WebView
     * CookieManager's cookie string for its URL.
     */
    class WebViewCookieJar : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val raw = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
            // Splits a string such as "a=1; b=2" on semicolons and drops empty pieces and pieces
            // that fail to parse.
            return raw.split(";").mapNotNull { s ->
                val t = s.trim(); if (t.isEmpty()) return@mapNotNull null
                try { Cookie.parse(url, t) } catch (e: Exception) { null }
            }
        }
    }
}
