/*
 * Tests settings and Drive sync, both through the UI and by calling SyncManager and
 * BackgroundWorker directly. signIn adds the device account and answers the Google sign-in
 * activity with RESULT_OK, after which the app runs a first sync. reinstall wipes local documents
 * and preferences but keeps the account and points the app back at server. Drive state is read
 * through driveNames and local state through DocRepository.
 */
package com.brivaren.scanner

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.remote.ServerNotification
import com.brivaren.scanner.sync.BackgroundWorker
import com.brivaren.scanner.sync.GoogleAuth
import com.brivaren.scanner.sync.Notifier
import com.brivaren.scanner.sync.SyncManager
import com.google.android.gms.auth.GoogleAuthUtil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** Settings, Drive backup and background sync. */
class SyncTest : AppTest() {
    private val docs get() = DocRepository.docs.value
    private val account = Account("reader@example.com", "com.google")
    /**
     * Sorted so lists compare regardless of insertion order; "doc_…" zips sort before
     * tombstones.json.
     */
    private val driveNames get() = server.drive.values.map { it.name }.sorted()

    private fun signIn() {
        shadowOf(AccountManager.get(app)).addAccount(account)
        // Opens settings only when the sign-in row is not already on screen, so signIn works from
        // home or from settings.
        if (!has("Google দিয়ে লগইন করুন")) clickDesc("সেটিংস")
        click("Google দিয়ে লগইন করুন")
        val req = shadowOf(activity).nextStartedActivityForResult
        // Returns the sign-in request's own intent as the result data.
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, req.intent)
        // Waiting for the sync status text means every caller continues with the first sync
        // already done.
        waitFor("সিংক সম্পন্ন", substring = true)
    }

    /** Fresh app data on the same device account: a second install. */
    private fun reinstall() {
        unpause()
        // The activity is unpaused and closed before wiping, so nothing keeps running on the old
        // data.
        scenario.close()
        DocRepository.deleteAllLocal()
        File(app.filesDir.parentFile, "shared_prefs").deleteRecursively()
        // The in-process SharedPreferences cache would otherwise keep the old values after the
        // files are deleted, so the named preferences are also cleared and committed.
        listOf("settings", "gms_signin", "gms_tokens").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        // api_base and drive_root are written back so the fresh install still talks to server.
        Prefs.putString(app, "api_base", server.apiBase)
        Prefs.putString(app, "drive_root", server.root)
        launch()
    }

    @Test fun signInSyncsUpAndASecondInstallSyncsDown() {
        doc("Passport")
        val gone = doc("Old")
        // A default delete leaves a tombstone, which the first sync uploads as tombstones.json
        // beside Passport's zip.
        DocRepository.delete(gone.id)
        launch()
        signIn()
        assertTrue(has(account.name))
        assertEquals(listOf("doc_${docs.single().id}.zip", "tombstones.json"), driveNames)
        val id = docs.single().id

        reinstall()
        assertTrue(docs.isEmpty())
        signIn()
        // After reinstall the local list is empty. Signing in restores Passport under its old id
        // and downloads Old's tombstone.
        assertEquals(listOf(id), docs.map { it.id })
        assertEquals(setOf(gone.id), DocRepository.tombstones().keys)
    }

    @Test fun deletesCrossInBothDirections() {
        val keep = doc("Keep")
        val mine = doc("Mine")
        launch()
        signIn()
        DocRepository.delete(mine.id)
        runBlocking { SyncManager.sync(app) }
        assertEquals(listOf("doc_${keep.id}.zip", "tombstones.json"), driveNames)

        // Another device deletes "Keep": its tombstone reaches Drive.
        val tomb = server.drive.entries.first { it.value.name == "tombstones.json" }
        // A deletion time 1000 ms in the future makes the remote tombstone newer than Keep's last
        // edit. Sync then deletes Keep locally and removes its zip.
        val remote = JSONObject(String(tomb.value.bytes)).put(keep.id, System.currentTimeMillis() + 1000)
        server.drive[tomb.key] = StandInServer.DriveEntry(tomb.value.name, tomb.value.props, remote.toString().toByteArray())
        runBlocking { SyncManager.sync(app) }
        assertTrue(docs.isEmpty())
        assertEquals(listOf("tombstones.json"), driveNames)
    }

    @Test fun expiredTokenIsRetriedOnceWithAFreshOne() {
        doc("A")
        launch()
        shadowOf(AccountManager.get(app)).addAccount(account)
        signIn()
        // Revoking the current token makes the server reject it. Sync must fetch a fresh token and
        // still report success, and the upload carries the renamed document's name property B.
        server.revoked += GoogleAuthUtil.getToken(app, account, "oauth2:${GoogleAuth.SCOPE_APPDATA}")
        DocRepository.save(docs.single().copy(name = "B"))
        assertTrue(runBlocking { SyncManager.sync(app) }.startsWith("সিংক সম্পন্ন"))
        assertTrue(server.drive.values.single { it.name.startsWith("doc_") }.props["name"] == "B")
    }

    @Test fun signOutKeepsScansOrDeletesThemAndDeleteAllEmpties() {
        doc("One")
        launch()
        signIn()
        click("সাইন আউট")
        // dialog = true targets the confirmation button, which shares its label with the settings
        // row.
        click("সাইন আউট", dialog = true)
        waitFor("Google দিয়ে লগইন করুন")
        // Plain sign-out keeps the local document; the other choice also removes local scans.
        assertEquals(1, docs.size)
        assertFalse(SyncManager.isSignedIn(app))

        signIn()
        click("সাইন আউট")
        click("সাইন আউট ও স্ক্যান মুছুন", dialog = true)
        waitUntil { docs.isEmpty() }

        doc("Two")
        // Delete-all works while signed out and empties the local list.
        click("সব স্ক্যান মুছে ফেলুন")
        click("মুছুন", dialog = true)
        waitUntil { docs.isEmpty() }
    }

    @Test fun workerSyncsWhenSignedInAndPullsNotificationsEither() {
        server.notifications += ServerNotification(1, "নতুন", "বার্তা", "", "2026-03-01 09:00:00")
        doc("Bill")
        // Run before sign-in, the worker still pulls notifications into the inbox but uploads
        // nothing.
        runBlocking { TestListenableWorkerBuilder<BackgroundWorker>(app).build().doWork() }
        assertEquals(1, Notifier.inbox(app).size)
        assertTrue(server.drive.isEmpty())

        launch()
        signIn()
        // Drive is cleared after the sign-in sync, so the assertion below sees only what the
        // worker uploaded.
        server.drive.clear()
        server.notifications += ServerNotification(2, "আরও", "বার্তা", "", "2026-03-02 09:00:00")
        runBlocking { TestListenableWorkerBuilder<BackgroundWorker>(app).build().doWork() }
        // The inbox grows to 2, so the second pull adds the new item beside the first.
        assertEquals(2, Notifier.inbox(app).size)
        assertEquals(listOf("doc_${docs.single().id}.zip"), driveNames)
    }

    @Test fun aChangeQueuesASyncSoon() {
        doc("Note")
        launch()
        val wm = WorkManager.getInstance(app)
        signIn()
        activity.onBackPressedDispatcher.onBackPressed()
        click("Note")
        clickDesc("মেনু")
        click("Move to folder…")
        click("নিশ্চিত")
        // Moving the document to a folder counts as a change and must enqueue the unique work
        // sync_soon.
        waitUntil { wm.getWorkInfosForUniqueWork("sync_soon").get().isNotEmpty() }
    }

    @Test fun settingsRows() {
        server.config = JSONObject("""{"support":{"whatsapp":"01712-345678"},"share_text":"Get it here"}""")
        launch()
        clickDesc("সেটিংস")
        click("আপডেট চেক করুন")
        // The toast is polled because the update check finishes asynchronously.
        waitUntil { ShadowToast.getTextOfLatestToast() == "আপনি সর্বশেষ ভার্সন ব্যবহার করছেন" }
        click("অ্যাপ শেয়ার করুন")
        @Suppress("DEPRECATION")
        assertEquals("Get it here", shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("WhatsApp সাপোর্ট")
        // The configured number loses its dash and leading 0 and gains the 88 prefix in the link.
        assertEquals("https://wa.me/8801712345678", shadowOf(app).nextStartedActivity.dataString)
        click("ডিভাইস আইডি:", substring = true)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Tapping the device-id row copies exactly Prefs.deviceId to the clipboard.
        assertEquals(Prefs.deviceId(app), clip)
    }
}
