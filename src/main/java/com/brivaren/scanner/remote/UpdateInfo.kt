package com.brivaren.scanner.remote

/** A newer app version offered by the server; [mode] is "apk", "link" or "playstore". */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
    val force: Boolean,
    val mode: String,
    val playUrl: String,
)
