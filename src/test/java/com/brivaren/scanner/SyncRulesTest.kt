/*
 * Calls SyncManager.sync directly against server.drive to check how it merges local documents,
 * remote document zips and tombstones.json, a map from document id to deletion time. Each test
 * arranges both sides by hand. It then reads the outcome from DocRepository and the Drive keys
 * that remain.
 */
package com.brivaren.scanner

import android.accounts.Account
import android.accounts.AccountManager
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.sync.GoogleAuth
import com.brivaren.scanner.sync.SyncManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** SyncManager's merge rules against the Drive stand-in. */
class SyncRulesTest : AppTest() {
    /**
     * Runs before each test. It initialises the repository, adds a Google account and completes
     * sign-in from the client's sign-in intent, so sync has an account.
     */
    @Before fun signedIn() {
        DocRepository.init(app)
        shadowOf(AccountManager.get(app)).addAccount(Account("reader@example.com", "com.google"))
        GoogleSignIn.getSignedInAccountFromIntent(GoogleAuth.client(app).signInIntent)
    }

    /**
     * runBlocking waits for the suspending sync to finish before the assertions run.
     */
    private fun sync() = runBlocking { SyncManager.sync(app) }
    private fun remote(id: String, name: String, docId: String, updatedAt: Long, bytes: ByteArray) {
        // Remote document entries carry docId and updatedAt as string properties, which sync reads
        // to match documents and compare ages.
        server.drive[id] = StandInServer.DriveEntry(name, mapOf("docId" to docId, "updatedAt" to "$updatedAt"), bytes)
    }

    @Test fun aTieGoesToTheTombstoneButANewerEditComesBack() {
        val d = doc("Tied")
        remote("r1", "doc_${d.id}.zip", d.id, d.updatedAt, ByteArray(0))
        server.drive["t"] = StandInServer.DriveEntry("tombstones.json", mapOf("kind" to "tomb"), """{"${d.id}":${d.updatedAt}}""".toByteArray())
        // The zip and the tombstone share one updatedAt, and the tombstone wins. The local
        // document and the remote zip are both removed, leaving only tombstones.json under key t.
        sync()
        assertNull(DocRepository.get(d.id))
        assertEquals(setOf("t"), server.drive.keys)

        // Deleted on one device, then edited on another after that deletion.
        val e = doc("Edited")
        val zip = File(app.cacheDir, "e.zip").also { DocRepository.packToZip(e, it) }
        // remember = false deletes locally without a tombstone, so the remote zip is the only copy
        // left.
        DocRepository.delete(e.id, remember = false)
        remote("r2", "doc_${e.id}.zip", e.id, e.updatedAt, zip.readBytes())
        // The tombstone is 1 ms older than the edit, so the edit wins and the document is restored
        // from the zip.
        server.drive["t"] = StandInServer.DriveEntry("tombstones.json", mapOf("kind" to "tomb"), """{"${e.id}":${e.updatedAt - 1}}""".toByteArray())
        sync()
        assertEquals("Edited", DocRepository.get(e.id)!!.name)
    }

    @Test fun theNewestDuplicateIsKeptAndTheRestDeleted() {
        val d = doc("Twice")
        val zip = File(app.cacheDir, "d.zip").also { DocRepository.packToZip(d, it) }
        DocRepository.delete(d.id, remember = false)
        remote("old", "doc_${d.id}.zip", d.id, d.updatedAt - 5, ByteArray(3))
        remote("new", "doc_${d.id}.zip", d.id, d.updatedAt, zip.readBytes())
        // Two zips share one docId. The one with the later updatedAt ("new", 5 ms newer) is
        // restored and kept, and "old" is deleted from Drive.
        sync()
        assertEquals(setOf("new"), server.drive.keys)
        assertEquals("Twice", DocRepository.get(d.id)!!.name)
    }

    @Test fun anEmptyTombstoneMapIsNeverUploaded() {
        doc("Plain")
        sync()
        // Only the document zip is uploaded; with no tombstones, no tombstones.json is created.
        assertEquals(listOf("doc_"), server.drive.values.map { it.name.take(4) })
    }
}
