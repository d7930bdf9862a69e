package site.pelribex.app

import android.content.Context
import android.content.SharedPreferences

object TrustTokenManager {

    private const val PREFS            = "trust_token"
    private const val KEY_TOKEN        = "token"
    private const val KEY_EXPIRES_AT   = "expires_at"
    private const val KEY_PENDING_MAGIC = "pending_magic_url"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Simpan token baru. expiresAtEpochMs = Unix timestamp (ms) */
    fun saveToken(ctx: Context, token: String, expiresAtEpochMs: Long) {
        // apply() writes to disk asynchronously, but later reads in this process see the new
        // values at once.
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_EXPIRES_AT, expiresAtEpochMs)
            .apply()
    }

    /** Kembalikan token jika ada dan panjangnya 64 karakter, null jika tidak */
    fun getToken(ctx: Context): String? {
        // Expiry is not checked here; only presence and length decide.
        val token = prefs(ctx).getString(KEY_TOKEN, null) ?: return null
        // A stored value that is not exactly 64 characters is treated as absent, but it is not
        // removed.
        if (token.length != 64) return null
        return token
    }

    /** Hapus token dari storage */
    fun clearToken(ctx: Context) {
        // Any pending magic URL is left in place.
        prefs(ctx).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .apply()
    }

    /** Cek apakah ada token yang tersimpan */
    fun hasToken(ctx: Context): Boolean = getToken(ctx) != null

    // ── Pending magic URL ───────────────────────────────────────────────────

    /** Simpan pending magic URL */
    fun savePendingMagicUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_PENDING_MAGIC, url).apply()
    }

    /** Baca dan hapus pending magic URL */
    fun consumePendingMagicUrl(ctx: Context): String? {
        // Read-then-remove: a second call returns null until a new URL is saved.
        val url = prefs(ctx).getString(KEY_PENDING_MAGIC, null)
        if (url != null) {
            prefs(ctx).edit().remove(KEY_PENDING_MAGIC).apply()
        }
        return url
    }
}
