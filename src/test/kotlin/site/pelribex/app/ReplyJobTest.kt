package site.pelribex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() { Backend.start(); Backend.signIn() }

    @After fun tearDown() = Backend.stop()

    /** Posts a DM notification from [sender] and answers it inline, as the system delivers the typed text. */
    private fun reply(sender: String, text: String): Int {
        NotificationHelper.showDmNotification(app, "Pesan dari $sender", "Halo", "https://pulse-social.example/dm/$sender", sender, null, 1)
        val action = manager.allNotifications.single().actions.single()
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_REPLY_TEXT).build()), fillIn,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_REPLY_TEXT, text) })
        action.actionIntent.send(app, 0, fillIn)
        return shadowOf(action.actionIntent).savedIntent.getIntExtra(ReplyReceiver.EXTRA_NOTIF_ID, 0)
    }

    @Test
    fun replyReachesTheServerAndClearsTheNotification() {
        val id = reply("budi", "Jadi, jam tujuh")
        waitUntil { manager.getNotification(id) == null }
        val dms = Backend.data().getJSONArray("dms")
        val sent = dms.getJSONObject(dms.length() - 1)
        assertEquals(listOf("dewi", "budi", "Jadi, jam tujuh"), listOf(sent.getString("from"), sent.getString("to"), sent.getString("body")))
    }

    @Test
    fun failedOrEmptyReplyShowsTheErrorNotification() {
        val failed = reply("nobody", "Halo?")
        waitUntil { manager.getNotification(failed)?.extras?.getString(Notification.EXTRA_TITLE) == "Gagal kirim ke @nobody" }
        assertEquals("Gagal terkirim. Buka app untuk coba lagi.",
            manager.getNotification(failed).extras.getString(Notification.EXTRA_TEXT))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()

        val empty = reply("budi", "   ")
        waitUntil { manager.getNotification(empty)?.extras?.getString(Notification.EXTRA_TITLE) == "Gagal kirim ke @budi" }
        assertEquals("Pesan kosong, tidak terkirim", manager.getNotification(empty).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(2, Backend.data().getJSONArray("dms").length())
    }
}
