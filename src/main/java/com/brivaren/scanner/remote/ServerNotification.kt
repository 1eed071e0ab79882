/*
 * Holds one server-sent notification and converts it to and from a JSONObject with the same keys,
 * mapping "created_at" to createdAt.
 */
package com.brivaren.scanner.remote

import org.json.JSONObject

data class ServerNotification(val id: Long, val title: String, val message: String, val link: String, val createdAt: String) {
    /** The shape the backend sends each notification in. */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("message", message)
        .put("link", link).put("created_at", createdAt)

    companion object {
        // A missing "id" throws, while other missing keys become empty strings.
        fun fromJson(o: JSONObject) = ServerNotification(o.getLong("id"), o.optString("title"),
            o.optString("message"), o.optString("link"), o.optString("created_at"))
    }
}
