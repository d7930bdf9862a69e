/*
 * Stand-in for the Pelribex backend. The real servers can't be had here, so this small HTTPS
 * server answers the calls the app makes, for all four of its hosts (webapp.example,
 * pulse-social.example, chat.example, app-portal.example, sent to 127.0.0.1 by a hosts file).
 * Every answer is computed from a JSON data file that is read on every request and written back
 * when a call changes it, so a person can add a notification or a DM to the file while the app
 * runs. It serves only what the app calls.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PelribexStubServer(
    private val dataFile: File,
    private val avatarDir: File,
    keyStore: File,
    password: String = "changeit",
) {
    companion object {
        const val SESSION_COOKIE = "pelribex_session"
        private val HOSTS = listOf("webapp.example", "pulse-social.example", "chat.example", "app-portal.example")

        /** The signed-in user's session cookie, as the web app sets it in the WebView. */
        fun sessionCookies(dataFile: File): Map<String, String> {
            val users = JSONObject(dataFile.readText()).getJSONArray("users")
            val session = objects(users).first { it.optString("session").isNotEmpty() }.getString("session")
            return HOSTS.associate { "https://$it" to "$SESSION_COOKIE=$session" }
        }

        private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }
    }

    private val random = SecureRandom()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.inputStream().use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(ks, password.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/uploads/avatars/")) return avatar(ex, path.substringAfterLast('/'))
        synchronized(this) {
            val data = JSONObject(dataFile.readText())
            val me = sessionUser(ex, data)
            val (status, reply) = when (path) {
                "/api/pulse" -> 200 to pulse(data, me, query(ex)["since_notif_id"]?.toLongOrNull() ?: 0L)
                "/api/trust-issue" -> trustIssue(data, me, form(ex))
                "/api/trust-reauth" -> trustReauth(data, form(ex)["token"].orEmpty())
                "/api/dm/send" -> 200 to dmSend(data, me, form(ex))
                "/api/app/version" -> 200 to version(data, query(ex)["code"]?.toIntOrNull() ?: 0)
                else -> 404 to JSONObject().put("ok", false).put("error", "not found")
            }
            send(ex, status, "application/json", reply.toString().toByteArray())
        }
    }

    private fun pulse(data: JSONObject, me: JSONObject?, since: Long): JSONObject {
        if (me == null) return JSONObject().put("ok", true).put("authenticated", false)
        val username = me.getString("username")
        val out = JSONObject().put("ok", true).put("authenticated", true)
        val notifs = objects(data.optJSONArray("notifications"))
            .filter { it.optString("user") == username }.sortedBy { it.getLong("id") }
        out.put("notif_unread", notifs.count { !it.optBoolean("read") })
        val items = notifs.map { n ->
            val actor = user(data, n.optString("actor"))
            JSONObject()
                .put("id", n.getLong("id")).put("type", n.optString("type"))
                .put("actor_name", actor?.optString("name").orEmpty())
                .put("actor_username", actor?.optString("username").orEmpty())
                .put("actor_avatar", actor?.optString("avatar").orEmpty())
                .put("preview", n.optString("preview"))
                .put("target_type", n.optString("target_type"))
                .put("target_id", n.optLong("target_id"))
        }
        items.lastOrNull()?.let { latest ->
            out.put("latest_notif_id", latest.getLong("id"))
            for (key in listOf("type", "actor_name", "actor_username", "preview", "target_type", "target_id"))
                out.put("latest_notif_$key", latest.get(key))
        }
        out.put("notif_recent", JSONArray(items.filter { it.getLong("id") > since }))
        val dms = objects(data.optJSONArray("dms"))
            .filter { it.optString("to") == username }.sortedBy { it.getLong("id") }
        out.put("dm_unread", dms.count { !it.optBoolean("read") })
        dms.lastOrNull()?.let { dm ->
            val sender = user(data, dm.optString("from"))
            val muted = me.optJSONArray("muted")?.let { m -> (0 until m.length()).map { m.getString(it) } }.orEmpty()
            out.put("latest_dm_id", dm.getLong("id"))
                .put("latest_dm_is_muted", dm.optString("from") in muted)
                .put("latest_dm_sender_name", sender?.optString("name").orEmpty())
                .put("latest_dm_sender_username", sender?.optString("username").orEmpty())
                .put("latest_dm_sender_avatar", sender?.optString("avatar").orEmpty())
                .put("latest_dm_message_type", dm.optString("type", "text"))
                .put("latest_dm_body", dm.optString("body"))
        }
        return out
    }

    private fun trustIssue(data: JSONObject, me: JSONObject?, form: Map<String, String>): Pair<Int, JSONObject> {
        if (me == null) return 401 to JSONObject().put("ok", false)
        val token = randomHex(32)
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val expiresAt = utc.format(Date(System.currentTimeMillis() + 90L * 86_400_000))
        list(data, "trust_tokens").put(JSONObject().put("token", token).put("user", me.getString("username"))
            .put("device_label", form["device_label"].orEmpty()).put("expires_at", expiresAt))
        save(data)
        return 200 to JSONObject().put("ok", true)
            .put("data", JSONObject().put("token", token).put("expires_at", expiresAt))
    }

    private fun trustReauth(data: JSONObject, token: String): Pair<Int, JSONObject> {
        val trusted = objects(data.optJSONArray("trust_tokens")).firstOrNull { it.optString("token") == token }
            ?: return 401 to JSONObject().put("ok", false)
        val code = randomHex(16)
        list(data, "magic_links").put(JSONObject().put("code", code).put("user", trusted.getString("user")))
        save(data)
        return 200 to JSONObject().put("ok", true)
            .put("data", JSONObject().put("magic_url", "https://webapp.example/auth/magic?code=$code"))
    }

    private fun dmSend(data: JSONObject, me: JSONObject?, form: Map<String, String>): JSONObject {
        val to = user(data, form["username"].orEmpty())
        val body = form["body"].orEmpty()
        if (me == null || to == null || body.isBlank()) return JSONObject().put("ok", false)
        val dms = list(data, "dms")
        val id = (objects(dms).maxOfOrNull { it.getLong("id") } ?: 0L) + 1
        dms.put(JSONObject().put("id", id).put("from", me.getString("username"))
            .put("to", to.getString("username")).put("type", "text").put("body", body).put("read", false))
        save(data)
        return JSONObject().put("ok", true).put("data", JSONObject().put("id", id))
    }

    private fun version(data: JSONObject, clientCode: Int): JSONObject {
        val release = data.optJSONObject("release") ?: return JSONObject().put("ok", false)
        val code = release.getInt("version_code")
        return JSONObject().put("ok", true).put("data", JSONObject()
            .put("version_code", code)
            .put("version_name", release.optString("version_name"))
            .put("apk_url", release.optString("apk_url"))
            .put("release_notes", release.optString("release_notes"))
            .put("force_update", release.optBoolean("force_update"))
            .put("update_available", code > clientCode)
            .put("update_required", clientCode < release.optInt("min_version_code")))
    }

    private fun avatar(ex: HttpExchange, name: String) {
        val file = File(avatarDir, name)
        if (name.isEmpty() || name.startsWith(".") || !file.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        send(ex, 200, "image/png", file.readBytes())
    }

    private fun list(data: JSONObject, name: String): JSONArray {
        if (!data.has(name)) data.put(name, JSONArray())
        return data.getJSONArray(name)
    }

    private fun user(data: JSONObject, username: String): JSONObject? =
        objects(data.optJSONArray("users")).firstOrNull { it.optString("username") == username }

    private fun sessionUser(ex: HttpExchange, data: JSONObject): JSONObject? {
        val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == SESSION_COOKIE }?.get(1) ?: return null
        return objects(data.optJSONArray("users")).firstOrNull { it.optString("session") == session }
    }

    private fun query(ex: HttpExchange) = decode(ex.requestURI.rawQuery.orEmpty())

    private fun form(ex: HttpExchange) = decode(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun decode(s: String): Map<String, String> = s.split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun save(data: JSONObject) = dataFile.writeText(data.toString(2))

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}
