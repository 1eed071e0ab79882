/*
 * Rewrites the page on the IO dispatcher, then, back in the caller's context, reports a stamp
 * event, marks the state changed and pops the screen, in that order.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import com.brivaren.scanner.data.ScanDoc
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyStampToPage(
    state: AppState,
    pageFile: File,
    stamp: Bitmap,
    nx: Float,
    ny: Float,
    nw: Float,
    doc: ScanDoc,
    index: Int
) {
    withContext(Dispatchers.IO) {
        replaceStampOnPage(pageFile, stamp, nx, ny, nw, doc, index)
    }

    state.event("stamp")
    state.changed()
    state.pop()
}
