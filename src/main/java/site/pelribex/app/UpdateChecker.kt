/*
 * Checks a remote endpoint for a newer build, offers it in a dialog, downloads the APK through the
 * system DownloadManager and hands the file to the package installer. Control runs from check
 * through fetchVersion on an IO coroutine, then showUpdateDialog on the main thread, then
 * startDownload when the user taps the positive button, and finally installApk from a completion
 * broadcast. The dialogShowing flag is shared by check and showUpdateDialog so that at most one
 * dialog is raised. The installer is started only after matchesInstalledApp finds that the
 * downloaded file has this app's package name and exactly its set of signatures.
 */
package site.pelribex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * A single object, so dialogShowing is shared by every activity that calls check in the process.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"
    private const val BASE_URL = "https://app-portal.example"
    private const val ENDPOINT = "$BASE_URL/api/app/version"
    private const val APK_NAME = "pelribex-update.apk"
    private const val DOWNLOAD_DIR = "updates" // di app-specific external Downloads

    /**
     * Parsed server reply; a missing JSON field becomes 0, an empty string or false, so a reply
     * without update_available counts as up to date.
     */
    data class VersionInfo(
        val clientCode: Int,
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val releaseNotes: String,
        val forceUpdate: Boolean,
        val updateAvailable: Boolean,
        val updateRequired: Boolean,
    )

    // ── Public API ──────────────────────────────────────────────

    /**
     * Cek versi terbaru di latar belakang (IO dispatcher).
     * Kalau ada update, tampilkan dialog update di main thread.
     */
    fun check(activity: Activity) {
        /**
         * Skips the network call while a dialog is up; showUpdateDialog checks the flag again on
         * the main thread because it may change during the fetch.
         */
        if (dialogShowing) return
        /**
         * The scope has no parent job, so the work is not tied to the activity's lifecycle; this
         * is why showUpdateDialog checks isFinishing and isDestroyed.
         */
        CoroutineScope(Dispatchers.IO).launch {
            // version code klien yang dikirim ke server
            val info = fetchVersion(2)
            // Dialog creation and the activity checks have to run on the main thread.
            withContext(Dispatchers.Main) {
                if (info == null) {
                    Log.d(TAG, "No version info")
                    return@withContext
                }
                // The decision rests only on the server's update_available flag; versionCode is
                // never compared with clientCode here, so versionCode 5 with update_available
                // false still logs as up to date.
                if (!info.updateAvailable) {
                    Log.d(TAG, "Up to date (client=${info.clientCode} server=${info.versionCode})")
                    return@withContext
                }
                showUpdateDialog(activity, info)
            }
        }
    }

    // ── Internal: HTTP fetch ─────────────────────────────────────

    private fun fetchVersion(clientCode: Int): VersionInfo? {
        return try {
            // A new client is built on each call, with 15-second connect and read timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val url = "$ENDPOINT?code=$clientCode"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "PelribexApp/1.0 (Android)")
                .get()
                .build()
            // use closes the response on every path, including the early returns of null, which
            // leave fetchVersion itself because use is inline.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.d(TAG, "HTTP ${resp.code}")
                    return null
                }
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                // The reply must carry "ok" true and a "data" object; otherwise the result is
                // null, which check logs as no version info.
                if (!json.optBoolean("ok", false)) return null
                val d = json.optJSONObject("data") ?: return null
                VersionInfo(
                    clientCode      = clientCode,
                    versionCode     = d.optInt("version_code", 0),
                    versionName     = d.optString("version_name", "").trim(),
                    apkUrl          = d.optString("apk_url", "").trim(),
                    releaseNotes    = d.optString("release_notes", "").trim(),
                    forceUpdate     = d.optBoolean("force_update", false),
                    updateAvailable = d.optBoolean("update_available", false),
                    updateRequired  = d.optBoolean("update_required", false),
                )
            }
        } catch (e: Exception) {
            // Network errors, timeouts and malformed JSON thrown by the JSONObject constructor all
            // end up as null.
            Log.w(TAG, "fetchVersion error: ${e.message}")
            null
        }
    }

    // ── Internal: Dialog ────────────────────────────────────────

    private var dialogShowing = false

    private fun showUpdateDialog(activity: Activity, info: VersionInfo) {
        if (dialogShowing) return
        if (activity.isFinishing || activity.isDestroyed) return
        // Set before the dialog is built, so a second call arriving meanwhile returns at the first
        // line.
        dialogShowing = true

        val body = buildString {
            append("Versi terbaru: v${info.versionName}\n\n")
            append(info.releaseNotes.ifBlank { "Tidak ada catatan rilis." })
            // forceUpdate also makes the dialog non-cancelable and drops the "Nanti" button,
            // leaving the positive button as the only way out.
            if (info.forceUpdate) append("\n\n⚠️ Update ini WAJIB untuk melanjutkan.")
        }

        AlertDialog.Builder(activity)
            .setTitle("🎉 Versi Baru Tersedia!")
            .setMessage(body)
            .setCancelable(!info.forceUpdate)
            .setOnCancelListener { dialogShowing = false }
            .setPositiveButton("Update Sekarang") { _, _ ->
                dialogShowing = false
                startDownload(activity, info)
            }
            .apply {
                if (!info.forceUpdate) {
                    setNegativeButton("Nanti") { d, _ -> dialogShowing = false; d.dismiss() }
                }
            }
            .show()
    }

    // ── Internal: Download via DownloadManager ──────────────────

    private fun startDownload(activity: Activity, info: VersionInfo) {
        // Returns quietly; by now the dialog is closed and dialogShowing is already false.
        if (info.apkUrl.isBlank()) {
            Log.w(TAG, "APK URL empty")
            return
        }

        try {
            // Android 8+ butuh izin "install unknown apps".
            // Cek dulu, kalau belum, arahkan ke Settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pm = activity.packageManager
                // When the permission is missing, the settings screen for this package opens and
                // nothing is downloaded; nothing resumes on its own after the user comes back.
                if (!pm.canRequestPackageInstalls()) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(intent)
                    Toast.makeText(
                        activity,
                        "Izinkan install dari Pelribex dulu, lalu tap Update lagi.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // This path is built the same way as setDestinationInExternalFilesDir below, so the
            // receiver can look for the finished file here.
            val destFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$DOWNLOAD_DIR/$APK_NAME")
            destFile.parentFile?.mkdirs()
            // Removes an APK left by an earlier run, so a file at this path after completion comes
            // from this download.
            destFile.delete() // hapus file lama

            val request = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
                setTitle("Update Pelribex v${info.versionName}")
                setDescription("Mengunduh...")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, "$DOWNLOAD_DIR/$APK_NAME"
                )
                setMimeType("application/vnd.android.package-archive")
            }

            // The returned id is what the receiver uses to tell this download apart from others.
            val downloadId = dm.enqueue(request)
            Toast.makeText(activity, "Mengunduh update...", Toast.LENGTH_SHORT).show()

            // Dengar broadcast download selesai
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    // Completion broadcasts for other downloads are ignored; unregistering before
                    // installing means the receiver acts once.
                    if (id != downloadId) return
                    try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
                    // The broadcast also arrives for a failed download; the existence and
                    // signature checks in installApk cover that case.
                    installApk(activity, destFile, info.forceUpdate)
                }
            }
            // Registered on the application context so that it outlives the activity, although
            // installApk still uses the captured activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: daftar dengan RECEIVER_EXPORTED karena intent
                // DOWNLOAD_COMPLETE berasal dari system process.
                activity.applicationContext.registerReceiver(
                    receiver,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                activity.applicationContext.registerReceiver(
                    receiver,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "startDownload error: ${e.message}", e)
            Toast.makeText(
                activity,
                "Gagal download: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // ── Internal: Trigger install via FileProvider ──────────────

    private fun installApk(activity: Activity, apkFile: File, force: Boolean) {
        if (!apkFile.exists()) {
            Log.w(TAG, "APK not found: ${apkFile.absolutePath}")
            return
        }
        try {
            // A file that fails the check is deleted so it cannot be installed later from the same
            // path.
            if (!matchesInstalledApp(activity, apkFile)) {
                Log.w(TAG, "APK package or signature mismatch: ${apkFile.absolutePath}")
                apkFile.delete()
                Toast.makeText(
                    activity,
                    "Gagal install: file update tidak valid.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            // getUriForFile throws when no provider with this authority covers the file's
            // directory; the exception is caught below and shown as a toast.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK runs the
                // installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(install)
        } catch (e: Exception) {
            Log.e(TAG, "installApk error: ${e.message}", e)
            Toast.makeText(
                activity,
                "Gagal install: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated APIs, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(activity: Activity, apkFile: File): Boolean {
        val pm = activity.packageManager
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
            ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        // Signatures are compared as whole sets, so every signer must match: an APK signed by {A}
        // against an app signed by {A, B} fails, and an empty or missing set also fails.
        val apkSigs = archive.signatures?.toSet() ?: return false
        val appSigs = installed.signatures?.toSet() ?: return false
        return apkSigs.isNotEmpty() && apkSigs == appSigs
    }
}
