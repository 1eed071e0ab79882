/*
 * Turns a chosen PDF into a new document on the IO dispatcher. It then records an event, signals
 * state and opens the document screen.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri

import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.pdf.PdfTools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPdf(state: AppState, ctx: Context, uri: Uri) {
    val doc = withContext(Dispatchers.IO) {
        // Any exception from PdfTools.importPdf is rethrown as a RuntimeException with a fixed
        // message, which propagates to the caller.
        val files = try {
            PdfTools.importPdf(ctx, uri)
        } catch (e: Exception) {
            throw RuntimeException("PDF \u0996\u09cb\u09b2\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf (\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09a5\u09be\u0995\u09b2\u09c7 \u0996\u09cb\u09b2\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be)")
        }
        // If defaultName returns "Scan 4", the new document is named "PDF 4".
        DocRepository.createFromFiles(files, name = "PDF ${DocRepository.defaultName().removePrefix("Scan ")}")
    }
    state.event("import_pdf")
    state.changed(); state.push(Screen.Doc(doc.id))
}
