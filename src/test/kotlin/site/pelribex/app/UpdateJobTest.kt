package site.pelribex.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Backend.start()
        network(validated = true)
        // The app keeps this flag for the whole process; each test starts as a fresh process would.
        UpdateChecker::class.java.getDeclaredField("dialogShowing").apply { isAccessible = true }.set(null, false)
    }

    @After fun tearDown() = Backend.stop()

    private fun release(change: (JSONObject) -> Unit) = Backend.edit { change(it.getJSONObject("release")) }

    private fun offer(previous: AlertDialog? = null): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps "Update Sekarang", lets the download finish with [content] and returns what was enqueued. */
    private fun updateWith(dialog: AlertDialog, content: String): DownloadManager.Request {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val id = downloads.requestCount - 1L
        apk.writeText(content)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return downloads.getRequest(id)
    }

    private val apk get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/pelribex-update.apk")

    @Test
    fun newerReleaseIsOfferedDownloadedCheckedAndInstalled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = offer()
        val message = shadowOf(first).message.toString()
        assertTrue(message.contains("v1.2") && message.contains("Balas pesan langsung dari notifikasi."))

        val request = shadowOf(updateWith(first, "not an apk"))
        assertEquals("https://app-portal.example/downloads/pelribex-1.2.apk", request.uri.toString())
        assertEquals(Uri.fromFile(apk), request.destination)
        assertFalse(apk.exists())
        assertNull(shadowOf(activity).nextStartedActivity)

        val signer = Signature("30820122300d06092a864886f70d01")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signer)
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(signer) })
        UpdateChecker.check(activity)
        updateWith(offer(first), "signed update")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertTrue(install.dataString!!.startsWith("content://site.pelribex.app.fileprovider/"))
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun forcedReleaseCannotBePutOffAndNoNewerReleaseShowsNothing() {
        release { it.put("version_code", 2) }
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ShadowLog.getLogsForTag("UpdateChecker").any { it.msg.startsWith("Up to date") } }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        release { it.put("version_code", 3).put("force_update", true) }
        screen.pause().resume()
        val forced = offer()
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(forced).message.contains("WAJIB"))
    }
}
