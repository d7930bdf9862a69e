package site.pelribex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PulseJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val state get() = app.getSharedPreferences("pulse_state", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId != "pulse_service" }

    @Before fun setUp() { Backend.start(); Backend.signIn(); PelribexApp.isAppInForeground = false }

    @After fun tearDown() = Backend.stop()

    /** Runs PulseService until the server's latest DM id has been seen, then stops it as the system would. */
    private fun poll(dmId: Long) {
        val service = Robolectric.buildService(PulseService::class.java).create().startCommand(0, 1)
        try { waitUntil { state.getLong("last_dm_id", 0) >= dmId } } finally { service.destroy() }
    }

    private fun add(list: String, vararg items: String) = Backend.edit { d ->
        items.forEach { d.getJSONArray(list).put(JSONObject(it)) }
    }

    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun newItemsAfterBaselineGiveNotificationsWithBatchCountsAndAvatars() {
        poll(dmId = 1)
        assertTrue(notifications.isEmpty())
        add("notifications",
            """{"id":3,"user":"dewi","type":"like","actor":"budi","target_id":41}""",
            """{"id":4,"user":"dewi","type":"like","actor":"sari","target_id":41}""",
            """{"id":5,"user":"dewi","type":"follow","actor":"rudi"}""")
        add("dms", """{"id":3,"from":"budi","to":"dewi","type":"text","body":"Nanti  malam\njadi?"}""")
        poll(dmId = 3)

        val byTitle = notifications.associateBy(::title)
        assertEquals(4, byTitle.size)
        assertEquals(2, byTitle.getValue("Budi Santoso menyukai postinganmu").number)
        assertEquals(2, byTitle.getValue("Sari Wulandari menyukai postinganmu").number)
        assertEquals(0, byTitle.getValue("Rudi Hartono mulai mengikuti kamu").number)
        // budi's avatar is served (40 px); sari's is missing, so hers is the placeholder.
        assertEquals(40, byTitle.getValue("Budi Santoso menyukai postinganmu").getLargeIcon().bitmap.width)
        assertNotEquals(40, byTitle.getValue("Sari Wulandari menyukai postinganmu").getLargeIcon().bitmap.width)

        val dm = byTitle.getValue("Pesan dari Budi Santoso")
        assertEquals("Nanti malam jadi?", dm.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(40, dm.getLargeIcon().bitmap.width)
        val reply = dm.actions.single()
        assertEquals(ReplyReceiver.KEY_REPLY_TEXT, reply.remoteInputs.single().resultKey)
        val replyIntent = shadowOf(reply.actionIntent).savedIntent
        assertEquals("budi", replyIntent.getStringExtra(ReplyReceiver.EXTRA_USERNAME))
        assertEquals("https://pulse-social.example/dm/budi", replyIntent.getStringExtra(ReplyReceiver.EXTRA_DEEP_LINK))
        val id = replyIntent.getIntExtra(ReplyReceiver.EXTRA_NOTIF_ID, 0)
        assertEquals(dm, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id))

        val tap = shadowOf(dm.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("https://pulse-social.example/dm/budi", tap.getStringExtra(MainActivity.EXTRA_URL))
    }

    @Test
    fun mutedDmOrAppInForegroundGivesNoNotification() {
        poll(dmId = 1)
        add("dms", """{"id":3,"from":"rudi","to":"dewi","type":"text","body":"Halo"}""")
        poll(dmId = 3)
        assertTrue(notifications.isEmpty())

        PelribexApp.isAppInForeground = true
        add("dms", """{"id":4,"from":"budi","to":"dewi","type":"text","body":"Halo"}""")
        add("notifications", """{"id":3,"user":"dewi","type":"like","actor":"budi","target_id":41}""")
        poll(dmId = 4)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun authenticatedPollSavesTheIssuedTrustToken() {
        poll(dmId = 1)
        waitUntil { TrustTokenManager.getToken(app) != null }
        val issued = Backend.data().getJSONArray("trust_tokens").getJSONObject(0)
        assertEquals(issued.getString("token"), TrustTokenManager.getToken(app))
        val expires = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(issued.getString("expires_at"))!!.time
        assertEquals(expires, app.getSharedPreferences("trust_token", Context.MODE_PRIVATE).getLong("expires_at", 0))
    }

    private fun signedOutWithToken(token: String) {
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
        TrustTokenManager.saveToken(app, token, System.currentTimeMillis() + 86_400_000)
    }

    private fun knownToken(): String {
        val token = "a".repeat(64)
        add("trust_tokens", """{"token":"$token","user":"dewi"}""")
        return token
    }

    @Test
    fun signedOutPollHandsTheMagicLinkToMainActivity() {
        network(validated = true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(webViewOf(screen.get()))
        signedOutWithToken(knownToken())
        val service = Robolectric.buildService(PulseService::class.java).create().startCommand(0, 1)
        try {
            waitUntil { web.lastLoadedUrl.startsWith("https://webapp.example/auth/magic?code=") }

            screen.pause().stop()
            val first = web.lastLoadedUrl
            waitUntil { app.getSharedPreferences("trust_token", Context.MODE_PRIVATE).contains("pending_magic_url") }
            assertEquals(first, web.lastLoadedUrl)
            screen.restart().resume()
            waitUntil { web.lastLoadedUrl != first }
            assertTrue(web.lastLoadedUrl.startsWith("https://webapp.example/auth/magic?code="))
        } finally { service.destroy() }
    }

    @Test
    fun refusedReauthDropsTheToken() {
        signedOutWithToken("f".repeat(64))
        val service = Robolectric.buildService(PulseService::class.java).create().startCommand(0, 1)
        try { waitUntil { TrustTokenManager.getToken(app) == null } } finally { service.destroy() }
        assertNull(TrustTokenManager.getToken(app))
    }
}
