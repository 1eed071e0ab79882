/*
 * Keeps scanned documents as folders under the app's files directory, each holding a meta.json and
 * its page images, and mirrors their parsed metadata in a StateFlow sorted by most recently
 * updated. init must run first, because every path comes from the context it stores. save, delete,
 * deleteAllLocal and unpackFromZip end in reload, which rescans the disk and publishes a new list.
 * Deleted ids are kept with their deletion times in a separate tombstone JSON file, and documents
 * can be packed into or installed from zip archives.
 */
package com.brivaren.scanner.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * A small file-based document store (no database). Each document lives in its own
 * folder:  docs/<id>/ meta.json + one jpg per page.
 */
object DocRepository {

    /**
     * Set only by init; reading it earlier throws because the property is lateinit.
     */
    private lateinit var appCtx: Context
    private val _docs = MutableStateFlow<List<ScanDoc>>(emptyList())
    val docs: StateFlow<List<ScanDoc>> = _docs

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        reload()
    }

    /**
     * Each access creates the folder if it is missing, so dir(id) also creates an empty folder for
     * any id it is given.
     */
    val root: File get() = File(appCtx.filesDir, "docs").also { it.mkdirs() }
    fun dir(id: String): File = File(root, id).also { it.mkdirs() }
    fun pageFile(doc: ScanDoc, page: Page): File = File(dir(doc.id), page.file)

    /**
     * Two prefix characters, 16 hex characters from a random UUID and ".jpg", 22 characters in
     * all.
     */
    fun newPageName(): String = "p_" + UUID.randomUUID().toString().replace("-", "").take(16) + ".jpg"

    @Synchronized
    fun reload() {
        // Folders with no meta.json or with JSON that fails to parse are skipped without any
        // error.
        val list = root.listFiles()?.mapNotNull { d ->
            val meta = File(d, "meta.json")
            if (!meta.exists()) null else try { ScanDoc.fromJson(JSONObject(meta.readText())) } catch (e: Exception) { null }
        } ?: emptyList()
        _docs.value = list.sortedByDescending { it.updatedAt }
    }

    fun get(id: String): ScanDoc? = _docs.value.firstOrNull { it.id == id }

    val folders: List<String>
        get() = _docs.value.map { it.folder }.filter { it.isNotBlank() }.distinct().sorted()

    fun defaultName(): String =
        "Scan " + SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(Date())

    @Synchronized
    fun save(doc: ScanDoc, touch: Boolean = true): ScanDoc {
        // With touch false the caller's updatedAt is kept: createFromFiles has already set it, and
        // addPages leaves it as it was.
        val toSave = if (touch) doc.copy(updatedAt = System.currentTimeMillis()) else doc
        File(dir(toSave.id), "meta.json").writeText(toSave.toJson().toString())
        reload()
        return toSave
    }

    /** Create a new document from temp image files (copies them into the doc folder). */
    fun createFromFiles(files: List<File>, name: String = defaultName(), folder: String = ""): ScanDoc {
        val id = UUID.randomUUID().toString()
        val d = dir(id)
        val pages = files.map { f ->
            val n = newPageName()
            // Each source is deleted only after its copy succeeds, so a failed copy throws and
            // leaves that temp file in place.
            f.copyTo(File(d, n), overwrite = true)
            f.delete()
            Page(n)
        }
        val now = System.currentTimeMillis()
        val doc = ScanDoc(id, name, folder, now, now, pages)
        return save(doc, touch = false)
    }

    /** Add pages (from temp files) to an existing document. */
    fun addPages(doc: ScanDoc, files: List<File>): ScanDoc {
        val d = dir(doc.id)
        val newPages = files.map { f ->
            val n = newPageName()
            f.copyTo(File(d, n), overwrite = true)
            f.delete()
            Page(n)
        }
        // New pages are added after the existing ones, in the order the files were given.
        return save(doc.copy(pages = doc.pages + newPages), touch = false)
    }

    /** Copy picked image URIs into the app cache as files; empty or unreadable ones are skipped. */
    fun copyUrisToTemp(ctx: Context, uris: List<Uri>): List<File> {
        val out = File(ctx.cacheDir, "incoming").also { it.mkdirs() }
        return uris.mapNotNull { uri ->
            try {
                val f = File(out, newPageName())
                ctx.contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { o -> i.copyTo(o) } }
                // If openInputStream returns null, nothing is written, the length is 0 and the URI
                // is skipped.
                if (f.length() > 0) f else null
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * With remember false the folder is removed without a tombstone.
     */
    fun delete(id: String, remember: Boolean = true) { dir(id).deleteRecursively(); if (remember) addTombstone(id, System.currentTimeMillis()); reload() }

    fun deleteAllLocal() {
        root.deleteRecursively()
        tombFile.delete()
        reload()
    }

    /** Remove files in the doc folder that the doc's pages don't reference. */
    fun cleanup(doc: ScanDoc) {
        // For pages (a.jpg, orig o.jpg) and (b.jpg, no orig), the keep set is {a.jpg, o.jpg,
        // b.jpg, meta.json}, because blank orig names are filtered out.
        val keep = doc.pages.flatMap { listOf(it.file, it.orig) }.filter { it.isNotBlank() }.toSet() + "meta.json"
        dir(doc.id).listFiles()?.forEach { f -> if (f.name !in keep) f.delete() }
    }

    // -------- tombstones (deleted doc ids) --------
    private val tombFile get() = File(appCtx.filesDir, "tombstones.json")
    fun tombstones(): MutableMap<String, Long> {
        val m = mutableMapOf<String, Long>()
        try {
            // A parse error part way through is swallowed, so the map returned may be partial or
            // empty.
            if (tombFile.exists()) { val o = JSONObject(tombFile.readText()); for (k in o.keys()) m[k] = o.getLong(k) }
        } catch (e: Exception) {
        }
        return m
    }
    fun saveTombstones(m: Map<String, Long>) {
        // 120 days is 10,368,000,000 ms, and each save drops every entry at or before that cutoff.
        val cutoff = System.currentTimeMillis() - 120L * 86_400_000L // forget after 120 days
        val o = JSONObject(); m.filter { it.value > cutoff }.forEach { (k, v) -> o.put(k, v) }
        tombFile.writeText(o.toString())
    }
    private fun addTombstone(id: String, at: Long) { val m = tombstones(); m[id] = at; saveTombstones(m) }

    // -------- zip pack/unpack --------
    @Throws(IOException::class)
    fun packToZip(doc: ScanDoc, out: File) {
        // Only the files directly inside the doc folder become entries, named by filename alone.
        ZipOutputStream(out.outputStream()).use { zos ->
            dir(doc.id).listFiles()?.forEach { f ->
                zos.putNextEntry(ZipEntry(f.name))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /** Install a doc zip under its doc id. Returns the parsed doc, or null on failure. */
    fun unpackFromZip(zip: File): ScanDoc? {
        val tmp = File(appCtx.cacheDir, "unpack_${System.nanoTime()}").apply { mkdirs() }
        return try {
            ZipInputStream(zip.inputStream()).use { zis ->
                var e = zis.nextEntry
                while (e != null) {
                    // Because paths are flattened, two entries with the same base name overwrite
                    // each other, and the last one wins.
                    val name = File(e.name).name // strip any path (zip-slip guard)
                    if (!e.isDirectory && name.isNotBlank()) {
                        File(tmp, name).outputStream().use { o -> zis.copyTo(o) }
                    }
                    e = zis.nextEntry
                }
            }
            val meta = File(tmp, "meta.json")
            if (!meta.exists()) return null
            val d = ScanDoc.fromJson(JSONObject(meta.readText()))
            val base = root.canonicalFile
            val target = File(base, d.id).canonicalFile
            // The id must resolve to a direct child of root, so ids such as "../x" or "a/b" return
            // null, and the finally block still clears tmp.
            if (target.parentFile != base) return null
            // Any existing folder with this id is replaced completely instead of being merged.
            target.deleteRecursively()
            tmp.copyRecursively(target, overwrite = true)
            reload()
            d
        } catch (e: Exception) {
            null
        } finally {
            tmp.deleteRecursively()
        }
    }
}
