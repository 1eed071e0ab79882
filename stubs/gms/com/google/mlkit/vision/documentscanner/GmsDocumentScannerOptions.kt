// Stand-in, not Google's code: ML Kit document scanner options (only the page limit matters here).
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(val pageLimit: Int) {
    class Builder {
        private var pageLimit = Int.MAX_VALUE
        /**
         * Accepted and ignored, unlike ML Kit.
         */
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun setScannerMode(mode: Int) = this
        fun build() = GmsDocumentScannerOptions(pageLimit)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}
