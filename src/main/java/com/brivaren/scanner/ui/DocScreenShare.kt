/*
 * Suspending share action: builds the document's PDF with the given options, shares it as
 * application/pdf, and records a pdf_share event only if both steps return.
 */
package com.brivaren.scanner.ui

import android.content.Context
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfOptions

internal class DocScreenShare(
    private val state: AppState,
    private val doc: ScanDoc,
    private val options: PdfOptions,
    private val ctx: Context,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val file = buildPdfFor(state, doc, options)
        shareFiles(ctx, listOf(file), "application/pdf")
        state.event("pdf_share")
    }
}
