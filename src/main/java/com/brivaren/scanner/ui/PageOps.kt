/*
 * Per-page edits for a scanned document. Each edit writes a new image file, deletes the file it
 * replaces and saves the document through DocRepository. A page keeps its shown image in file and,
 * after filtering, the unfiltered source in orig; a blank orig means file is itself the baseline.
 * Rotation and mirroring transform both images so a later filter or reset keeps the new
 * orientation. Moving and deleting pages reorder or drop entries and save the document.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Page
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.image.Filter
import com.brivaren.scanner.image.ImageTools
import java.io.File

// ---- safe per-page mutations (copy-on-write frees old files) ----------------
object PageOps {
    private const val MAX = 3000

    /** Always derive from the saved ORIGINAL so switching filters never compounds. */
    fun applyFilter(doc: ScanDoc, index: Int, f: Filter): ScanDoc {
        val p = doc.pages[index]
        val dir = DocRepository.dir(doc.id)
        // Worked example: the first filter on file a.jpg with blank orig reads a.jpg, writes b.jpg
        // and sets orig to a.jpg; a second filter reads a.jpg again and deletes b.jpg.
        val src = p.orig.ifBlank { p.file } // first apply: current file IS the original
        return if (f == Filter.ORIGINAL) {
            if (p.orig.isBlank()) doc else {
                // Deletes the filtered image, then points file back at the baseline and blanks
                // orig.
                if (p.file != p.orig) File(dir, p.file).delete()
                update(doc, index, p.copy(file = p.orig, orig = ""))
            }
        } else {
            // If decoding fails, the document is returned unchanged and no files are touched.
            val bmp = ImageTools.decode(File(dir, src), MAX) ?: return doc
            val out = ImageTools.applyFilter(bmp, f)
            val name = DocRepository.newPageName()
            ImageTools.save(out, File(dir, name))
            // Old output is deleted only after the new file is saved; on a first apply file equals
            // src, so the baseline survives.
            if (p.file != src) File(dir, p.file).delete()
            update(doc, index, p.copy(file = name, orig = src))
        }
    }

    fun rotate(doc: ScanDoc, index: Int, deg: Float): ScanDoc = turn(doc, index) { ImageTools.rotate(it, deg) }

    /** Flips the page left to right, like [rotate]. */
    fun mirror(doc: ScanDoc, index: Int): ScanDoc = turn(doc, index) { ImageTools.mirror(it) }

    private fun turn(doc: ScanDoc, index: Int, op: (Bitmap) -> Bitmap): ScanDoc {
        val p = doc.pages[index]; val dir = DocRepository.dir(doc.id)
        fun rot(name: String): String {
            // When decoding fails, the old name is kept and nothing is deleted.
            val bmp = ImageTools.decode(File(dir, name), MAX) ?: return name
            val out = op(bmp); val n = DocRepository.newPageName()
            ImageTools.save(out, File(dir, n)); File(dir, name).delete(); return n
        }
        val newFile = rot(p.file)
        // When orig equals file, that file was already replaced by rot above, so orig is cleared
        // instead of pointing at a deleted file.
        val newOrig = if (p.orig.isBlank() || p.orig == p.file) "" else rot(p.orig)
        return update(doc, index, p.copy(file = newFile, orig = newOrig))
    }

    /** Replace page content with a freshly cropped bitmap; discards old orig baseline. */
    fun replace(doc: ScanDoc, index: Int, bmp: Bitmap): ScanDoc {
        val p = doc.pages[index]; val dir = DocRepository.dir(doc.id)
        val name = DocRepository.newPageName()
        ImageTools.save(bmp, File(dir, name), 92)
        File(dir, p.file).delete()
        if (p.orig.isNotBlank()) File(dir, p.orig).delete()
        return update(doc, index, p.copy(file = name, orig = ""))
    }

    fun move(doc: ScanDoc, index: Int, delta: Int): ScanDoc {
        val ni = index + delta
        if (ni !in doc.pages.indices) return doc
        // Example: moving index 0 by delta 1 in [A,B,C] removes A to give [B,C], then inserts it
        // at 1 to give [B,A,C].
        val list = doc.pages.toMutableList().also { it.add(ni, it.removeAt(index)) }
        return DocRepository.save(doc.copy(pages = list))
    }

    /** Returns the doc still alive, or null if it was the last page (doc deleted). */
    fun delete(doc: ScanDoc, index: Int): ScanDoc? {
        // When one page or none is left, the whole document is deleted and index is not used.
        if (doc.pages.size <= 1) { DocRepository.delete(doc.id); return null }
        val list = doc.pages.toMutableList().also { it.removeAt(index) }
        val saved = DocRepository.save(doc.copy(pages = list))
        DocRepository.cleanup(saved)
        return saved
    }

    /**
     * Swaps in one page, saves, then runs DocRepository.cleanup on the saved copy; callers write
     * and delete the image files before this.
     */
    private fun update(doc: ScanDoc, index: Int, p: Page): ScanDoc {
        val list = doc.pages.toMutableList().also { it[index] = p }
        val saved = DocRepository.save(doc.copy(pages = list))
        DocRepository.cleanup(saved)
        return saved
    }
}
