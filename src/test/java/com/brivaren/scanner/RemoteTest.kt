/*
 * Runs the app against server, whose config, notifications and apk fields are set before launch,
 * and checks what each remote setting does on screen. The blocked and maintenance gates take the
 * place of home, and an update dialog can be dismissed only when force is false. Notices and
 * pulled notifications come from the same server. The last test follows the APK from download,
 * through the unknown-sources permission, into the install intent.
 */
package com.brivaren.scanner

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.brivaren.scanner.remote.ServerNotification
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Config gates, update dialog, notice, inbox and the APK download. */
class RemoteTest : AppTest() {
    /**
     * Builds an update section for version code 2 whose apk_url points at the server's own root,
     * so the download goes to the same server.
     */
    private fun update(force: Boolean) = JSONObject().put("update", JSONObject().put("version_code", 2)
        .put("version_name", "2.0").put("force", force).put("apk_url", "${server.root}/app.apk"))

    @Test fun blockedConfigShowsTheBlockedGate() {
        server.config = JSONObject("""{"blocked":{"blocked":true,"message":"এই ফোনে বন্ধ"}}""")
        launch()
        waitFor("এই ফোনে বন্ধ")
        assertTrue(has("অ্যাক্সেস বন্ধ"))
        // The home scan button is absent, so the gate replaces the normal screen rather than
        // covering part of it.
        assertFalse(has("স্ক্যান করুন"))
    }

    @Test fun maintenanceRetryLeavesTheGateOnceCleared() {
        server.config = JSONObject("""{"maintenance":{"enabled":true,"title":"কাজ চলছে"}}""")
        launch()
        waitFor("কাজ চলছে")
        // Both fetches of the start (launch and resume) are answered before the config changes.
        waitUntil { server.requests.count { it == "/api/config" } == 2 }
        // With the config cleared, the fetch triggered by the retry button lets the app through to
        // home.
        server.config = JSONObject()
        click("আবার চেষ্টা করুন")
        waitFor("আমার ডকুমেন্ট (0)")
    }

    @Test fun forcedUpdateCannotBeDismissedOptionalOneReturnsOnCheck() {
        server.config = update(force = true)
        launch()
        waitFor("আপডেট প্রয়োজন")
        // A forced update has no "later" button, and pressing back leaves the dialog showing.
        assertFalse(has("পরে"))
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("আপডেট প্রয়োজন")

        server.config = update(force = false)
        // recreate runs the start again, so the app fetches the now optional update config.
        recreate()
        waitFor("নতুন আপডেট এসেছে")
        click("পরে")
        // "Later" hides the optional dialog, and the update check in settings brings it back.
        assertFalse(has("নতুন আপডেট এসেছে"))
        clickDesc("সেটিংস")
        click("আপডেট চেক করুন")
        waitFor("নতুন আপডেট এসেছে")
    }

    @Test fun dismissedNoticeStaysHidden() {
        server.config = JSONObject("""{"notice":{"id":"n1","title":"নতুন ফিচার","message":"দেখুন"}}""")
        launch()
        waitFor("নতুন ফিচার")
        clickDesc("বন্ধ")
        assertFalse(has("নতুন ফিচার"))
        // The dismissal must survive recreate, so it is remembered beyond the activity instance.
        recreate()
        waitFor("আমার ডকুমেন্ট (0)")
        assertFalse(has("নতুন ফিচার"))
    }

    @Test fun pulledNotificationIsInTheInboxAndPosted() {
        // Granted before launch so posting the notification is not blocked by the runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.notifications += ServerNotification(7, "অফার", "আজ সব ফ্রি", "https://example.com", "2026-01-02 10:00:00")
        launch()
        clickDesc("নোটিফিকেশন")
        waitFor("অফার")
        assertTrue(has("আজ সব ফ্রি"))
        // The same item must reach both the in-app inbox and the system notification manager. The
        // latter is polled because posting can lag behind the screen.
        waitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size == 1 }
    }

    @Test fun apkDownloadThenInstallPermissionThenInstallIntent() {
        // 200,000 bytes cycling through 251 values form the payload that the final
        // assertArrayEquals compares byte for byte.
        server.apk = ByteArray(200_000) { (it % 251).toByte() }
        server.config = update(force = false)
        launch()
        click("ডাউনলোড ও ইনস্টল")
        waitFor("ইনস্টল করুন")
        // Without install permission the app first opens the unknown-sources settings screen. The
        // test then grants the permission through the shadow package manager.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("ইনস্টল করুন")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is looked up in cacheDir by the intent data's last path segment, so the download
        // must be saved there under that name.
        val apk = File(app.cacheDir, install.data!!.lastPathSegment!!)
        assertArrayEquals(server.apk, apk.readBytes())
    }
}
