/*
 * Holds one document's metadata and page list and converts it to and from the JSON kept in
 * meta.json; fromJson reads the same keys toJson writes.
 */
package com.brivaren.scanner.data

import org.json.JSONArray
import org.json.JSONObject

/** One scanned document as stored in its folder's meta.json. */
data class ScanDoc(
    val id: String,
    val name: String,
    val folder: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pages: List<Page>,
) {
    /** Every page's recognised text, for search. */
    val allText: String get() = pages.joinToString("\n") { it.ocr }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("folder", folder)
        .put("createdAt", createdAt).put("updatedAt", updatedAt)
        .put("pages", JSONArray(pages.map { JSONObject().put("file", it.file).put("orig", it.orig).put("ocr", it.ocr) }))

    companion object {
        fun fromJson(o: JSONObject): ScanDoc {
            // A record without a pages array loads as a document with no pages.
            val arr = o.optJSONArray("pages") ?: JSONArray()
            val pages = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // Only file is required here, since getString throws JSONException without it;
                // orig and ocr default to empty strings.
                Page(p.getString("file"), p.optString("orig"), p.optString("ocr"))
            }
            // id is required in the same way; missing name and folder become empty and missing
            // times become 0.
            return ScanDoc(o.getString("id"), o.optString("name"), o.optString("folder"),
                o.optLong("createdAt"), o.optLong("updatedAt"), pages)
        }
    }
}
