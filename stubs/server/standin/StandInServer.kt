// Stand-in, not the real services: one small HTTP server on 127.0.0.1 for the app's own backend
// (config, notifications, usage events, the update APK) and for the subset of Google Drive v3's
// appDataFolder API that DriveClient uses. It keeps what it is sent in memory. The app reaches it
// through the "api_base" and "drive_root" settings.
package standin

import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.remote.ServerNotification
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StandInServer : AutoCloseable {
    /** The "config" object served inside {"ok":true,"config":...}; null answers 503. */
    @Volatile var config: JSONObject? = JSONObject()
    val notifications = CopyOnWriteArrayList<ServerNotification>()
    val events = CopyOnWriteArrayList<JSONObject>()
    @Volatile var apk: ByteArray = ByteArray(0)
    /** The path of every request answered, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** A Drive file: name, appProperties and bytes. */
    class DriveEntry(val name: String, val props: Map<String, String>, val bytes: ByteArray)
    val drive = ConcurrentHashMap<String, DriveEntry>()
    /** Tokens Drive answers 401 to. */
    val revoked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var drivePageSize = 1000
    private val sessions = ConcurrentHashMap<String, Pair<String?, JSONObject>>()
    private var nextId = 0

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { handle(it); requests += it.requestURI.path } }
        start()
    }
    val root = "http://127.0.0.1:${http.address.port}"
    val apiBase = "$root/api"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        val body = ex.requestBody.readBytes()
        when {
            path == "/api/${Api.CONFIG}" -> config?.let { send(ex, 200, JSONObject().put("ok", true).put("config", it)) } ?: send(ex, 503, JSONObject())
            path == "/api/${Api.NOTIFICATIONS}" -> {
                val since = q["since"]?.toLongOrNull() ?: 0L
                val list = notifications.filter { it.id > since }.map { it.toJson() }
                send(ex, 200, JSONObject().put("ok", true).put(Api.NOTIFICATIONS, JSONArray(list)))
            }
            path == "/api/${Api.EVENTS}" && ex.requestMethod == "POST" -> {
                events += JSONObject(String(body)).put("device", q["device"])
                send(ex, 200, JSONObject().put("ok", true))
            }
            path == "/app.apk" -> bytes(ex, 200, apk)
            path.startsWith("/upload/session/") -> finishUpload(ex, path.substringAfterLast('/'), body)
            path.startsWith("/drive/") || path.startsWith("/upload/drive/") -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token.isNullOrBlank() || token in revoked) send(ex, 401, JSONObject().put("error", "invalid token"))
                else drive(ex, path, q, body)
            }
            else -> send(ex, 404, JSONObject())
        }
    }

    private fun drive(ex: HttpExchange, path: String, q: Map<String, String>, body: ByteArray) {
        val files = "/drive/v3/files"
        val uploads = "/upload/drive/v3/files"
        val id = path.substringAfter("$files/", "").ifBlank { path.substringAfter("$uploads/", "") }
        when {
            path == files && ex.requestMethod == "GET" -> {
                // The list here ignores any query filter, and its page tokens are plain offsets
                // into the id-sorted entries, unlike Drive's filtered lists and opaque tokens.
                val all = drive.entries.sortedBy { it.key }
                val from = q["pageToken"]?.toInt() ?: 0
                val size = minOf(drivePageSize, q["pageSize"]?.toInt() ?: 100)
                val page = all.drop(from).take(size).map { (k, v) ->
                    JSONObject().put("id", k).put("name", v.name).put("appProperties", JSONObject(v.props))
                }
                // Each listed file here always carries id, name and appProperties, whatever fields
                // the request names; Drive returns only the fields asked for.
                val out = JSONObject().put("files", JSONArray(page))
                if (from + size < all.size) out.put("nextPageToken", (from + size).toString())
                send(ex, 200, out)
            }
            path.startsWith(uploads) && q["uploadType"] == "resumable" -> {
                if (id.isNotBlank() && !drive.containsKey(id)) return send(ex, 404, JSONObject())
                val sid = synchronized(this) { "s${nextId++}" }
                sessions[sid] = id.ifBlank { null } to JSONObject(String(body))
                ex.responseHeaders.add("Location", "$root/upload/session/$sid")
                send(ex, 200, JSONObject())
            }
            ex.requestMethod == "GET" && q["alt"] == "media" -> drive[id]?.let { bytes(ex, 200, it.bytes) } ?: send(ex, 404, JSONObject())
            ex.requestMethod == "DELETE" -> if (drive.remove(id) != null) bytes(ex, 204, ByteArray(0)) else send(ex, 404, JSONObject())
            else -> send(ex, 400, JSONObject())
        }
    }

    private fun finishUpload(ex: HttpExchange, sid: String, body: ByteArray) {
        val (existing, meta) = sessions.remove(sid) ?: return send(ex, 404, JSONObject())
        // New ids here are counters such as f0 and f1, not Drive's opaque ids.
        val id = existing ?: synchronized(this) { "f${nextId++}" }
        val old = drive[id]
        val p = meta.optJSONObject("appProperties")
        // Here a given appProperties object replaces the whole old set, while Drive merges it key
        // by key.
        val props = p?.keys()?.asSequence()?.associateWith { p.getString(it) } ?: old?.props.orEmpty()
        // A new file with no name in its metadata keeps an empty name here, where Drive would name
        // it Untitled.
        drive[id] = DriveEntry(meta.optString("name", old?.name ?: ""), props, body)
        send(ex, 200, JSONObject().put("id", id).put("name", drive[id]!!.name))
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json")
        bytes(ex, code, json.toString().toByteArray())
    }

    private fun bytes(ex: HttpExchange, code: Int, data: ByteArray) {
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    override fun close() = http.stop(0)
}
