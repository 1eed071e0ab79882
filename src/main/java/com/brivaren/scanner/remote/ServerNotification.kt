package com.brivaren.scanner.remote

/**
 * Holds one notification as received; createdAt stays an unparsed string.
 */
data class ServerNotification(val id: Long, val title: String, val message: String, val link: String, val createdAt: String)
