/*
 * Keeps the backend's notifications in inbox.json in the files dir and shows them both as system
 * notifications and as inbox entries. pull reads the kept list and asks the server only for ids
 * above the newest one. It merges the new ones in, newest first, writes the file and then posts
 * each new one. inbox turns the same file into InboxItems.
 */
package com.brivaren.scanner.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brivaren.scanner.R
import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.remote.ServerNotification
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One entry of the in-app inbox, as InboxScreen shows it. */
data class InboxItem(
    val id: Long, val title: String, val body: String, val url: String?, val deepLink: String?,
    val ctaText: String?, val ts: Long, val read: Boolean,
)

/** Pulls the backend's notifications into a local inbox and posts the new ones to the system. */
object Notifier {
    private const val CHANNEL = "inbox"

    private fun file(ctx: Context) = File(ctx.filesDir, "inbox.json")

    /**
     * A missing or unreadable file counts as an empty inbox.
     */
    private fun kept(ctx: Context): List<ServerNotification> = try {
        val arr = JSONArray(file(ctx).readText())
        (0 until arr.length()).map { ServerNotification.fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    /** Fetches notifications newer than the newest kept one; returns how many were new. */
    suspend fun pull(ctx: Context): Int = withContext(Dispatchers.IO) {
        val old = kept(ctx)
        // The largest kept id is the since point, and it is 0 when nothing is kept.
        val since = old.maxOfOrNull { it.id } ?: 0L
        val fresh = try {
            // Any failure, network or JSON, ends the pull with 0 and leaves the file untouched;
            // ids already kept are dropped even if the server sends them again.
            val arr = JSONObject(Api.call(ctx, Api.NOTIFICATIONS, "&since=$since", null))
                .optJSONArray(Api.NOTIFICATIONS) ?: JSONArray()
            (0 until arr.length()).map { ServerNotification.fromJson(arr.getJSONObject(it)) }
                .filter { n -> old.none { it.id == n.id } }
        } catch (e: Exception) {
            return@withContext 0
        }
        if (fresh.isEmpty()) return@withContext 0
        // The file is rewritten, sorted by id descending, only when something is new, and before
        // any posting.
        file(ctx).writeText(JSONArray((fresh + old).sortedByDescending { it.id }.map { it.toJson() }).toString())
        fresh.forEach { post(ctx, it) }
        fresh.size
    }

    /** The kept notifications, newest first. */
    fun inbox(ctx: Context): List<InboxItem> = kept(ctx).map { n ->
        val ts = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(n.createdAt)?.time }.getOrNull()
        // createdAt is parsed as yyyy-MM-dd HH:mm:ss in the device's time zone; a date that won't
        // parse becomes 0, and a blank link becomes null.
        InboxItem(n.id, n.title, n.message, n.link.ifBlank { null }, null, null, ts ?: 0L, false)
    }

    private fun post(ctx: Context, n: ServerNotification) {
        // On Android 13 and later, nothing is posted without the notification permission, though
        // the entry is already in the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // The channel is created before every post; channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "বার্তা", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A tap opens the app's launch activity, and auto-cancel dismisses the notification.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val built = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(n.title.ifBlank { "বার্তা" }).setContentText(n.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.message))
            .setContentIntent(open).setAutoCancel(true).build()
        // The Long id is narrowed to Int to serve as the system notification id.
        NotificationManagerCompat.from(ctx).notify(n.id.toInt(), built)
    }
}
