// Stand-in, not Google's code: the document scanner's result, read from the activity result.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

/**
 * This result carries pages only; the Play services result also offers a PDF.
 */
class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        internal const val ACTION = "com.google.mlkit.vision.documentscanner.SCAN"
        internal const val EXTRA_PAGES = "pages"

        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            @Suppress("DEPRECATION")
            val uris = data?.getParcelableArrayListExtra<Uri>(EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(uris.map { Page(it) })
        }
    }
}
