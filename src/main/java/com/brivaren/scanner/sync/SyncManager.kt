package com.brivaren.scanner.sync

import android.content.Context
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * প্রতিটি ডকুমেন্ট আলাদা .zip ফাইল (prop docId=… updatedAt=…)।
 * নিয়ম: ড্রাইভে যাকে পাবে সেটা updatedAt দেখে নেবে — (পরিবর্তন/নতুন = আপলোড, ডিলিট টম্বস্টোন করে)।
 * টম্বস্টোন updatedAt ≥ doc.updatedAt হলে ডিলিট নাহলে জিততে পারেনা।
 */
object SyncManager {

    private const val TOMB_NAME = "tombstones.json"

    private val mutex = Mutex()
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    fun isSignedIn(ctx: Context): Boolean = GoogleAuth.account(ctx) != null

    suspend fun sync(ctx: Context): String = withContext(Dispatchers.IO) {
        if (!isSignedIn(ctx)) return@withContext "Google একাউন্টে লগইন করা নেই"
        // Returning early lets a second caller get a "sync running" message at once instead of
        // queuing behind the lock.
        if (mutex.isLocked) return@withContext "সিংক চলছে…"
        mutex.withLock {
            _running.value = true
            val msg = try {
                runWithToken(ctx)
            } catch (e: Exception) {
                "সিংক ব্যর্থ: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Running is reset in finally so the flag clears even on failure. The last-sync
                // time and message are still stored when the message is an error.
                _running.value = false
            }
            Prefs.putLong(ctx, "last_sync", System.currentTimeMillis())
            Prefs.putString(ctx, "last_sync_msg", msg)
            msg
        }
    }

    private fun runWithToken(ctx: Context): String {
        val token = GoogleAuth.token(ctx)
        return try {
            doSync(ctx, DriveClient(token, DriveClient.root(ctx)))
        } catch (e: AuthExpired) {
            // Only one retry is made with a fresh token. A second AuthExpired propagates to sync's
            // catch and becomes the failure message.
            GoogleAuth.clearToken(ctx, token)
            val fresh = GoogleAuth.token(ctx)
            doSync(ctx, DriveClient(fresh, DriveClient.root(ctx)))
        }
    }

    private fun doSync(ctx: Context, drive: DriveClient): String {
        val tmpDir = File(ctx.cacheDir, "sync").apply { mkdirs() }

        val files = drive.list()
        val tombFile = files.find { it.name == TOMB_NAME }

        // ড্রাইভের ডক-ZIPগুলো: docId অনুসারে; ডুপ্লি কেট হলে সবচেয়ে নতুনটা রেখে বাকিগুলো মুছে দাও
        val byDoc = files.filter { it.name.startsWith("doc_") && it.props["docId"] != null }
            .groupBy { it.props["docId"]!! }
        val remoteByDoc = LinkedHashMap<String, DriveFile>()
        byDoc.forEach { (did, list) ->
            val sorted = list.sortedByDescending { it.props["updatedAt"]?.toLongOrNull() ?: 0L }
            remoteByDoc[did] = sorted.first()
            sorted.drop(1).forEach { df -> runCatching { drive.delete(df.id) } }
        }

        // ── ১. ড্রাইভ থেকে ডাউনলোডেড টম্বস্টোন মার্জ ──
        val mergedTomb = DocRepository.tombstones()
        val remoteTomb = LinkedHashMap<String, Long>()
        if (tombFile != null) {
            val td = File(tmpDir, "tomb.json"); drive.download(tombFile.id, td)
            try {
                val obj = JSONObject(td.readText())
                for (id in obj.keys()) {
                    val ts = obj.getLong(id)
                    remoteTomb[id] = ts
                    // The later deletion time wins. For example, local 100 and remote 150 merge to
                    // 150.
                    if ((mergedTomb[id] ?: 0L) < ts) mergedTomb[id] = ts
                }
            } catch (_: Exception) { }
            td.delete()
        }

        var applied = 0   // অ্যাপ্লাই করা ড্রাইভ চেঞ্জ
        var uploaded = 0  // আপলোড করা লোকাল চেঞ্জ
        var tombApplied = 0

        // ── ২. টম্বস্টোন ফেন্স: ড্রাইভ-ডক updatedAt <= tombstone → ডিলিট করো (টম্বস্টোন জেতে)
        for ((tid, tts) in mergedTomb) {
            val ld = DocRepository.get(tid)
            if (ld != null && ld.updatedAt <= tts) { DocRepository.delete(tid, remember = false); tombApplied++ }
            val rf = remoteByDoc[tid]
            if (rf != null) {
                val rts = rf.props["updatedAt"]?.toLongOrNull() ?: 0L
                // A tie goes to the tombstone. An edit must be strictly newer than the deletion to
                // survive.
                if (rts <= tts) {
                    // ড্রাইভে টম্বের চেয়েও পুরনো বা সমান → ডাউনলোড না করে সোজা ড্রাইভ থেকে ডিলিট
                    drive.delete(rf.id)
                    // Removing the entry keeps step 4 from downloading a doc that was just
                    // deleted.
                    remoteByDoc.remove(tid)
                }
            }
        }

        // ── ৩. লোকাল → ড্রাইভ (নতুন/পরিবর্তিত ডক) ──
        for (ld in DocRepository.docs.value) {
            val rf = remoteByDoc[ld.id]
            // With -1, a remote copy lacking updatedAt is replaced by any local doc whose
            // updatedAt is 0 or more.
            val rts = rf?.props?.get("updatedAt")?.toLongOrNull() ?: -1L
            if (rf == null || ld.updatedAt > rts) {
                val zip = File(tmpDir, "up_${ld.id}.zip")
                DocRepository.packToZip(ld, zip)
                // Passing the existing file id overwrites that Drive file instead of creating a
                // duplicate doc zip.
                drive.upload(zip, "doc_${ld.id}.zip", "application/zip",
                    mapOf("docId" to ld.id, "updatedAt" to ld.updatedAt.toString(), "name" to ld.name.take(100)), rf?.id)
                zip.delete(); uploaded++
            }
        }

        // ── ৪. ড্রাইভ → লোকাল (নতুন ড্রাইভ ডক যা স্থানীয় নেই / ড্রাইভ নতুন) ──
        for ((did, rf) in remoteByDoc) {
            // A tombstoned id is downloaded only when its remote copy is newer than the tombstone,
            // as when it survived step 2.
            val rts = rf.props["updatedAt"]?.toLongOrNull() ?: 0L
            if (did in mergedTomb && rts <= mergedTomb[did]!!) continue // টম্বস্টোনেড ইগনোর
            val ld = DocRepository.get(did)
            if (ld == null || rts > ld.updatedAt) {
                val zip = File(tmpDir, "down_${did}.zip")
                drive.download(rf.id, zip)
                DocRepository.unpackFromZip(zip)
                zip.delete(); applied++
            }
        }

        // ── ৫. মার্জড টম্বস্টোন লোকালে + ড্রাইভে আপলোড ──
        DocRepository.saveTombstones(mergedTomb)
        // Uploading only when the merged map differs from what was read avoids rewriting an
        // unchanged tombstone file. An empty map is never uploaded.
        if (mergedTomb.isNotEmpty() && mergedTomb != remoteTomb) {
            val tf = File(tmpDir, "tomb_up.json")
            tf.writeText(JSONObject(mergedTomb).toString())
            // Reusing tombFile's id keeps a single tombstone file on Drive.
            drive.upload(tf, TOMB_NAME, "application/json", mapOf("kind" to "tomb"), tombFile?.id)
            tf.delete()
        }

        return "সিংক সম্পন্ন (${SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())}) — আপলোড $uploaded, ডাউনলোড $applied, মুছে ফেলা $tombApplied"
    }
}
