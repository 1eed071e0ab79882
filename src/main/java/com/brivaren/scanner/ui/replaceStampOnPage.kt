/*
 * Decodes the page, scales the fractional position and width to that bitmap's pixels, draws the
 * stamp and replaces page index of doc; a null decode leaves the page unchanged.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.image.ImageTools
import java.io.File

fun replaceStampOnPage(
    pageFile: File,
    stamp: Bitmap,
    nx: Float,
    ny: Float,
    nw: Float,
    doc: ScanDoc,
    index: Int
) {
    val bmp = ImageTools.decode(pageFile, 3000) ?: return
    val out = ImageTools.drawStamp(
        bmp,
        stamp,
        nx * bmp.width,
        ny * bmp.height,
        nw * bmp.width
    )
    PageOps.replace(doc, index, out)
}
