/*
 * Exports every page as a separate JPEG into a folder the user picked through the storage access
 * framework, then shows a toast. File names are the cleaned document name plus the page number,
 * which starts at 1.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- ছবি হিসেবে ফোল্ডারে সেভ ----------------------
suspend fun saveImages(ctx: Context, doc: ScanDoc, tree: Uri) {
    withContext(Dispatchers.IO) {
        // Turns the tree URI into the URI of its root folder, which createDocument needs as the
        // parent.
        val dirDoc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val base = PdfTools.safeFileName(doc.name)
        doc.pages.forEachIndexed { i, p ->
            val uri = DocumentsContract.createDocument(ctx.contentResolver, dirDoc, "image/jpeg", "${base}_${i + 1}.jpg")
            // Pages whose file could not be created are skipped without an error.
            if (uri != null) copyFileToUri(ctx, DocRepository.pageFile(doc, p), uri)
        }
    }
    toast(ctx, "${doc.pages.size}টি ছবি সেভ হয়েছে")
}
