/*
 * Builds a new document from chosen pages of an existing one and shows it in place of the current
 * screen. The page copies and createFromFiles run on the IO dispatcher, and the screen changes
 * only after that work returns.
 */
package com.brivaren.scanner.ui

import android.content.Context
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SplitDocAction(private val state: AppState, private val ctx: Context, private val idx: List<Int>, private val doc: ScanDoc, private val spec: String) {
    suspend fun run() {
        val newDoc = withContext(Dispatchers.IO) {
            val tmp = File(ctx.cacheDir, "incoming").also { it.mkdirs() }
            val files = idx.map { i ->
                val dest = File(tmp, DocRepository.newPageName())
                // Each idx value indexes doc.pages. The copy overwrites any file already at dest.
                DocRepository.pageFile(doc, doc.pages[i]).copyTo(dest, true)
                dest
            }
            // For a document named Receipts and a spec of 1-3, the new name is "Receipts (1-3)".
            DocRepository.createFromFiles(files, "${doc.name} ($spec)", doc.folder)
        }
        state.changed(); state.replaceTop(Screen.Doc(newDoc.id))
    }
}
