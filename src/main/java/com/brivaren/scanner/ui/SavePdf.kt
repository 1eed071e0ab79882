/*
 * Builds the document's PDF with the given options, copies it to the chosen URI on the IO
 * dispatcher, then toasts and records a "pdf_save" event.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- bridges to PDF ----
suspend fun savePdf(state: AppState, doc: ScanDoc, opts: PdfOptions, ctx: Context, target: Uri) {
    val file = buildPdfFor(state, doc, opts)
    withContext(Dispatchers.IO) { copyFileToUri(ctx, file, target) }
    toast(ctx, "PDF সেভ হয়েছে")
    state.event("pdf_save")
}
