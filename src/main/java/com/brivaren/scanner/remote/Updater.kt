/*
 * Gets a newer app version onto the device. download streams the APK to a temp file and reports
 * progress. canInstall and openInstallPermission cover the install-unknown-apps permission,
 * install hands the file to the system installer, and openStore opens the store page instead.
 */
package com.brivaren.scanner.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.brivaren.scanner.ui.fileUri
import com.brivaren.scanner.ui.openUrl
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** In-app update: APK download with progress, then the system installer, or the store. */
object Updater {
    /** Downloads [url] to update.apk in the temp folder (the app's cache dir on Android). */
    suspend fun download(url: String, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val out = File(System.getProperty("java.io.tmpdir"), "update.apk")
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            val body = r.body
            // A non-2xx answer or a missing body fails before anything is written.
            if (!r.isSuccessful || body == null) throw IOException("HTTP ${r.code}")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                out.outputStream().use { o ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n); done += n
                        // Progress is a 0–1 fraction, reported only when the server sends a
                        // length; without one, contentLength is −1 and onProgress is never called.
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        }
        out
    }

    /**
     * Before Android 8 there is no per-app install permission, so installing always counts as
     * allowed there.
     */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    fun install(activity: Activity, apk: File) {
        // The read grant lets the installer open the file through the app's URI.
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(fileUri(activity, apk), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun openInstallPermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
    }

    fun openStore(activity: Activity, playUrl: String) =
        openUrl(activity, playUrl.ifBlank { "market://details?id=${activity.packageName}" })
}
