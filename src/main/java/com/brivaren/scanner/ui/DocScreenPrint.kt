/*
 * Suspending print action: builds the document's PDF with the given options, sends it to printing
 * under the document name, then records a print event only if both steps return.
 */
package com.brivaren.scanner.ui

import android.app.Activity
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfOptions

internal class DocScreenPrint(
    private val state: AppState,
    private val doc: ScanDoc,
    private val options: PdfOptions,
    private val activity: Activity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val file = buildPdfFor(state, doc, options)
        printPdf(activity, file, doc.name)
        state.event("print")
    }
}
