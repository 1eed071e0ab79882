package com.brivaren.scanner.data

import android.content.Context
import java.util.UUID

/** App settings and small saved values, in one SharedPreferences file. */
object Prefs {
    /**
     * Every value lives in the private "settings" file. A missing key reads as false, "" or 0.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getBool(ctx: Context, key: String): Boolean = sp(ctx).getBoolean(key, false)
    fun putBool(ctx: Context, key: String, v: Boolean) = sp(ctx).edit().putBoolean(key, v).apply()
    fun getString(ctx: Context, key: String): String = sp(ctx).getString(key, "") ?: ""
    fun putString(ctx: Context, key: String, v: String) = sp(ctx).edit().putString(key, v).apply()
    fun getLong(ctx: Context, key: String): Long = sp(ctx).getLong(key, 0L)
    fun putLong(ctx: Context, key: String, v: Long) = sp(ctx).edit().putLong(key, v).apply()

    /** A random id made on first use and kept for this install. */
    @Synchronized
    fun deviceId(ctx: Context): String = getString(ctx, "device_id").ifBlank {
        // Synchronized so two first calls can't each make and save a different id. apply() updates
        // the in-memory copy at once, so the next read already sees the new id.
        UUID.randomUUID().toString().also { putString(ctx, "device_id", it) }
    }
}
