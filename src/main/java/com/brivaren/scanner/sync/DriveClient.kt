/*
 * Wraps Drive v3 REST calls on the app data folder, sending each request with a bearer token
 * through the shared HTTP client. Response codes go through check, which turns a 401 into
 * AuthExpired and any other non-2xx code into a RuntimeException. list follows nextPageToken until
 * the listing ends. upload first opens a resumable session with the metadata, then sends the bytes
 * to the session URL it returns. download streams a file's body into a local file.
 */
package com.brivaren.scanner.sync

import android.content.Context
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.remote.Api
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Google Drive v3 against the *app data folder*. Each file carries its app identity
 * in `appProperties`.
 *
 * Uploads use resumable sessions, which work for both new and existing files.
 */
class DriveClient(private val token: String, root: String) {

    private val http = Api.http // shared client
    private val api = "$root/drive/v3/files"
    private val upload = "$root/upload/drive/v3/files"
    private val JSON = "application/json; charset=UTF-8".toMediaType()

    companion object {
        /** Google's API host, unless the "drive_root" setting names another. */
        fun root(ctx: Context) = Prefs.getString(ctx, "drive_root").ifBlank { "https://www.googleapis.com" }
    }

    /**
     * The session PUT in upload is built without this helper, so it carries no Authorization
     * header.
     */
    private fun req(url: String) = Request.Builder().url(url).header("Authorization", "Bearer $token")

    @Throws(AuthExpired::class)
    private fun check(code: Int, body: String) {
        // The 401 test comes first, so an expired token raises AuthExpired rather than the generic
        // error, and only the first 200 characters of the body go into that error's message.
        if (code == 401) throw AuthExpired()
        if (code !in 200..299) throw RuntimeException("Drive error $code: ${body.take(200)}")
    }

    /** List the app-folder files, paging through results and flattening appProperties. */
    @Throws(AuthExpired::class, IOException::class, JSONException::class)
    fun list(): List<DriveFile> {
        val out = mutableListOf<DriveFile>()
        // Null means the first page, so the first URL has no pageToken parameter.
        var pageToken: String? = null
        do {
            val url = buildString {
                append(api).append("?spaces=appDataFolder&pageSize=1000")
                // The fields mask limits each page to the token plus the id, name and
                // appProperties of each file.
                append("&fields=").append(URLEncoder.encode("nextPageToken,files(id,name,appProperties)", "UTF-8"))
                if (pageToken != null) append("&pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"))
            }
            http.newCall(req(url).get().build()).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                check(resp.code, body)
                val obj = JSONObject(body)
                // A page with no files array counts as empty rather than failing.
                val files = obj.optJSONArray("files") ?: JSONArray()
                for (i in 0 until files.length()) {
                    val f = files.getJSONObject(i)
                    val props = mutableMapOf<String, String>()
                    // A file without appProperties gets an empty map.
                    f.optJSONObject("appProperties")?.let { pj ->
                        for (k in pj.keys()) props[k] = pj.optString(k)
                    }
                    out.add(DriveFile(f.getString("id"), f.optString("name"), props))
                }
                // optString gives an empty string when the key is absent, and ifBlank turns that
                // into null, which ends the loop.
                pageToken = obj.optString("nextPageToken").ifBlank { null }
            }
        } while (pageToken != null)
        return out
    }

    /**
     * Upload a file (create if [existingId] is null, otherwise update) with [props].
     * Two-step resumable: start a session (metadata), then PUT the bytes. Returns the Drive id.
     */
    @Throws(AuthExpired::class, IOException::class, JSONException::class)
    fun upload(file: File, name: String, mime: String, props: Map<String, String>, existingId: String?): String {
        val meta = JSONObject().apply {
            put("name", name)
            if (existingId == null) {
                // Parents are set only on create; an update keeps the file where it is.
                put("parents", JSONArray().put("appDataFolder")) // only for create
            }
            put("appProperties", JSONObject(props))
        }
        // Create uses POST to .../files?uploadType=resumable; updating id "abc" uses PATCH to
        // .../files/abc?uploadType=resumable.
        val initUrl = (if (existingId == null) upload else "$upload/$existingId") + "?uploadType=resumable"
        val init = req(initUrl)
            .header("X-Upload-Content-Type", mime)
            .method(if (existingId == null) "POST" else "PATCH", meta.toString().toRequestBody(JSON))
            .build()
        val sessionUrl = http.newCall(init).execute().use { resp ->
            check(resp.code, resp.body?.string() ?: "")
            // The Location header holds the session URL; without it no bytes can be sent.
            resp.header("Location") ?: throw RuntimeException("no upload session")
        }
        val put = Request.Builder().url(sessionUrl).put(file.asRequestBody(mime.toMediaType())).build()
        http.newCall(put).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            check(resp.code, body)
            // If the reply has no id, the result is existingId, or an empty string on create.
            return JSONObject(body).optString("id", existingId ?: "")
        }
    }

    /** Download a file's bytes to [out]. */
    @Throws(AuthExpired::class, IOException::class)
    fun download(id: String, out: File) {
        http.newCall(req("$api/$id?alt=media").get().build()).execute().use { resp ->
            if (resp.code == 401) throw AuthExpired()
            if (!resp.isSuccessful) throw RuntimeException("Drive download ${resp.code}")
            // A null body writes nothing, and out is then not opened.
            resp.body?.byteStream()?.use { input -> out.outputStream().use { input.copyTo(it) } }
        }
    }

   	@Throws(AuthExpired::class, IOException::class)
   	fun delete(id: String) {
     		http.newCall(req("$api/$id").delete().build()).execute().use {
         		    if (it.code == 401) throw AuthExpired()
          		}
      	}
   }
