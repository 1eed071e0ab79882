/*
 * Packs the screen state needed to act on chosen PDF options into a function object, so it can be
 * passed wherever a (PdfOptions) -> Any? callback is expected.
 */
package com.brivaren.scanner.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfOptions

// Forwards the chosen PDF options, together with the captured screen state, to the handler in DocScreen.
class PdfOptionsConfirm(
    val action: PdfAction,
    val launcher: ManagedActivityResultLauncher<String, Uri?>,
    val doc: ScanDoc,
    val state: AppState,
    val pdfAction: MutableState<PdfAction?>,
    val pdfOpts: MutableState<PdfOptions?>,
    val context: Context,
    val activity: Activity,
) : (PdfOptions) -> Any? {

    /**
     * Each call passes the stored references unchanged, plus the new options, to handlePdfOptions
     * and returns its result as is.
     */
    override fun invoke(options: PdfOptions): Any? {
        return handlePdfOptions(action, launcher, doc, state, pdfAction, pdfOpts, context, activity, options)
    }
}
