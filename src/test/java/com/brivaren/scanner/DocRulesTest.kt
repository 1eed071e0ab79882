/*
 * Robolectric tests of rules inside DocRepository and parsePages, without the UI. They cover
 * page-range parsing, a zip pack and unpack round trip, where zip entries land on disk, and
 * tombstone expiry. Before each test, the repository is set up on the test's application context.
 */
package com.brivaren.scanner

import androidx.test.core.app.ApplicationProvider
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Page
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.ui.parsePages
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Points the repository at this test's app folders before any call to it.
     */
    @Before fun init() = DocRepository.init(app)

    /**
     * parsePages reads 1-based user input and returns 0-based indices, sorted and without repeats,
     * inside the page count. "2-3" with 5 pages gives 1 and 2. The reversed range "5-2" gives 1 to
     * 4. In " 1, 9 ,3,1,0", the 9 and the 0 fall outside 1..5 and the repeated 1 counts once,
     * leaving 0 and 2. Text that is not a number, or a range with two dashes, gives an empty list.
     */
    @Test fun parsePagesIsOneBasedSortedInRangeAndUnique() {
        assertEquals(listOf(1, 2), parsePages("2-3", 5))
        assertEquals(listOf(1, 2, 3, 4), parsePages("5-2", 5))
        assertEquals(listOf(0, 2), parsePages(" 1, 9 ,3,1,0", 5))
        assertEquals(emptyList<Int>(), parsePages("x", 5))
        assertEquals(emptyList<Int>(), parsePages("1-2-3", 5))
    }

    /**
     * After the document is packed and deleted, unpacking must give back an equal ScanDoc (OCR
     * text included), put it back in the repository, and restore the page bytes exactly.
     */
    @Test fun zipRoundTripRestoresTheDocAndItsPages() {
        val page = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val doc = DocRepository.save(DocRepository.createFromFiles(listOf(page), "Round").let { it.copy(pages = it.pages.map { p -> p.copy(ocr = "hi") }) })
        val zip = File(app.cacheDir, "d.zip")
        DocRepository.packToZip(doc, zip)
        DocRepository.delete(doc.id, remember = false)
        assertNull(DocRepository.get(doc.id))
        assertEquals(doc, DocRepository.unpackFromZip(zip))
        assertEquals(doc, DocRepository.get(doc.id))
        assertEquals(listOf<Byte>(1, 2, 3), DocRepository.pageFile(doc, doc.pages[0]).readBytes().toList())
    }

    /**
     * The zip file is named by its entry count, so the two zips in the zip-entry test don't
     * overwrite each other.
     */
    private fun zipOf(vararg entries: Pair<String, String>) = File(app.cacheDir, "z${entries.size}.zip").also { f ->
        ZipOutputStream(f.outputStream()).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }

    /**
     * An entry named "../../evil.txt" must end up as evil.txt inside the document's own folder,
     * next to meta.json and the page. Nothing may appear at the root or above it. A document id
     * that climbs out with ".." makes unpacking return null and create nothing.
     */
    @Test fun zipSlipStaysInsideTheDocFolder() {
        val meta = ScanDoc("safe", "S", "", 1, 1, listOf(Page("p.jpg"))).toJson().toString()
        DocRepository.unpackFromZip(zipOf("meta.json" to meta, "../../evil.txt" to "x", "p.jpg" to "img"))
        assertFalse(File(DocRepository.root, "evil.txt").exists() || File(DocRepository.root.parentFile, "evil.txt").exists())
        assertEquals(setOf("meta.json", "evil.txt", "p.jpg"), DocRepository.dir("safe").list()!!.toSet())
        val escaping = ScanDoc("../outside", "E", "", 1, 1, emptyList()).toJson().toString()
        assertNull(DocRepository.unpackFromZip(zipOf("meta.json" to escaping)))
        assertFalse(File(DocRepository.root.parentFile, "outside").exists())
    }

    /**
     * 86_400_000 ms is one day, so entries 121 and 119 days old straddle the 120-day limit; only
     * the newer one is read back.
     */
    @Test fun tombstonesOlderThan120DaysAreForgotten() {
        val now = System.currentTimeMillis()
        DocRepository.saveTombstones(mapOf("old" to now - 121L * 86_400_000L, "new" to now - 119L * 86_400_000L))
        assertEquals(setOf("new"), DocRepository.tombstones().keys)
    }
}
