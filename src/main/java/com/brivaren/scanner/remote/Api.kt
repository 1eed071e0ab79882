package com.brivaren.scanner.remote

import android.content.Context
import com.brivaren.scanner.data.Prefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's backend: remote config, notifications and usage events. Every call goes to
 * `<base>/<path>?device=<id>&version=<code>`; the "api_base" setting replaces the real address.
 */
object Api {
    /**
     * Used when neither the setting nor the cached config names a base address.
     */
    const val DEFAULT_BASE = "https://api.brivaren.com/scanner"
    const val CONFIG = "config"
    const val NOTIFICATIONS = "notifications"
    const val EVENTS = "events"
    /** This build's version code, as the manifest gives it. */
    const val VERSION_CODE = 1

    /**
     * A single client, also used by Updater for downloads.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    /** The setting first, then the address the last config named, then the real one. */
    fun base(ctx: Context): String = Prefs.getString(ctx, "api_base")
        .ifBlank { cachedConfig(ctx)?.apiBaseUrl.orEmpty() }.ifBlank { DEFAULT_BASE }.trimEnd('/')

    /** Fetches the config; a good answer is also kept for [cachedConfig]. Null on any failure. */
    suspend fun fetchConfig(ctx: Context): RemoteConfig? = withContext(Dispatchers.IO) {
        try {
            // Passes no extra query. call always adds device and version.
            val body = call(ctx, CONFIG, "", null)
            // Only a body that parses is kept, so a bad answer leaves the last good config in
            // place.
            RemoteConfig.parse(body)?.also { Prefs.putString(ctx, "config_json", body) }
        } catch (e: IOException) {
            // Only IOException is caught, and call reports a non-2xx answer that way.
            null
        }
    }

    /**
     * Reads only the body kept by fetchConfig and makes no network call.
     */
    fun cachedConfig(ctx: Context): RemoteConfig? = RemoteConfig.parse(Prefs.getString(ctx, "config_json"))

    /** Reports one usage event; failures are dropped. */
    suspend fun event(ctx: Context, name: String, count: Int): Unit = withContext(Dispatchers.IO) {
        // ts is the device clock in milliseconds.
        val body = JSONObject().put("event", name).put("count", count).put("ts", System.currentTimeMillis())
        try { call(ctx, EVENTS, "", body.toString().toRequestBody("application/json".toMediaType())) } catch (_: IOException) { }
    }

    /** GET (or POST with [post]) to [path]; returns the body of a 2xx answer. */
    @Throws(IOException::class)
    fun call(ctx: Context, path: String, query: String, post: RequestBody?): String {
        // query must start with "&" because it is appended after version, e.g. "&since=42".
        val url = "${base(ctx)}/$path?device=${Prefs.deviceId(ctx)}&version=$VERSION_CODE$query"
        val req = Request.Builder().url(url).apply { if (post != null) post(post) }.build()
        // use closes the response even when a non-2xx answer throws.
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            // A missing body gives "".
            return r.body?.string().orEmpty()
        }
    }
}
