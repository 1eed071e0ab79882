/*
 * Turns the backend's JSON config response into one RemoteConfig value. parse checks the root "ok"
 * flag, then reads the nested "config" object and maps its optional sub-objects to fields. Where a
 * key is absent, the field falls back to the constructor's default. Any parse failure gives null
 * rather than a partial config.
 */
package com.brivaren.scanner.remote

import org.json.JSONObject

/**
 * The defaults describe a config with no maintenance, no block, no notice or update, and a
 * 300-second refresh.
 */
data class RemoteConfig(
    val maintenance: Boolean = false,
    val maintenanceTitle: String = "",
    val maintenanceMessage: String = "",
    val blocked: Boolean = false,
    val blockedMessage: String = "",
    val notice: Notice? = null,
    val update: UpdateInfo? = null,
    val features: Features = Features(),
    val footerWatermark: String = "",
    val whatsapp: String = "",
    val facebook: String = "",
    val website: String = "",
    val email: String = "",
    val shareText: String = "",
    val apiBaseUrl: String = "",
    val refreshSec: Int = 300,
) {
    companion object {
        // Returns null when the response is not "ok" or cannot be parsed.
        fun parse(json: String): RemoteConfig? { return try {
            val root = JSONObject(json)
            // A missing "ok" counts as false, so the whole response is rejected.
            if (!root.optBoolean("ok", false)) return null
            // Unlike the other lookups, this one throws when "config" is absent, and the catch
            // below turns that into null.
            val c = root.getJSONObject("config")
            val maint = c.optJSONObject("maintenance")
            val blocked = c.optJSONObject("blocked")
            val n = c.optJSONObject("notice")
            val u = c.optJSONObject("update")
            // An absent features object becomes empty, so every flag below takes its default of
            // true.
            val f = c.optJSONObject("features") ?: JSONObject()
            val s = c.optJSONObject("support") ?: JSONObject()
            // The watermark text is used only when "enabled" is true; otherwise footerWatermark
            // stays empty.
            val fw = c.optJSONObject("export_watermark")
            // refresh_sec is floored at 30, so a server value of 10 becomes 30, while a missing
            // key gives 300.
            RemoteConfig(
                maintenance = maint?.optBoolean("enabled") == true,
                maintenanceTitle = maint?.optString("title").orEmpty(),
                maintenanceMessage = maint?.optString("message").orEmpty(),
                blocked = blocked?.optBoolean("blocked") == true,
                blockedMessage = blocked?.optString("message").orEmpty(),
                notice = n?.let {
                    // Missing keys read as empty strings. The notice is dropped unless its id is
                    // non-blank and it has a title or a message.
                    Notice(it.optString("id"), it.optString("title"), it.optString("message"), it.optString("link"), it.optString("link_text"))
                }?.takeIf { it.id.isNotBlank() && (it.title.isNotBlank() || it.message.isNotBlank()) },
                update = u?.let {
                    // mode defaults to "apk". An update whose version_code is missing or not above
                    // zero is discarded.
                    UpdateInfo(it.optInt("version_code"), it.optString("version_name"), it.optString("apk_url"),
                        it.optString("changelog"), it.optBoolean("force"), it.optString("mode", "apk"),
                        it.optString("play_url"))
                }?.takeIf { it.versionCode > 0 },
                features = Features(
                    ocr = f.optBoolean("ocr", true), qr = f.optBoolean("qr", true),
                    idCard = f.optBoolean("id_card", true), signature = f.optBoolean("signature", true),
                    watermark = f.optBoolean("watermark", true), pdfPassword = f.optBoolean("pdf_password", true),
                    driveSync = f.optBoolean("drive_sync", true), importPdf = f.optBoolean("import_pdf", true),
                    importImage = f.optBoolean("import_image", true),
                ),
                footerWatermark = if (fw?.optBoolean("enabled") == true) fw.optString("text") else "",
                whatsapp = s.optString("whatsapp"), facebook = s.optString("facebook"),
                website = s.optString("website"), email = s.optString("email"),
                shareText = c.optString("share_text"), apiBaseUrl = c.optString("api_base_url"),
                refreshSec = c.optInt("refresh_sec", 300).coerceAtLeast(30),
            )
        } catch (e: Exception) {
            // Malformed JSON or a missing required object ends up here.
            null
        } }
    }
}
