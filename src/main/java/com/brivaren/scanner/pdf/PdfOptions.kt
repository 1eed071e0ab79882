package com.brivaren.scanner.pdf

/** Page sizes in PDF points; FIT makes each page the size of its image. */
enum class PageSize(val label: String, val width: Float, val height: Float) {
    /**
     * FIT's zero sizes are never used as a page box. buildPdf uses the image's own size instead.
     */
    A4("A4", 595f, 842f), LETTER("Letter", 612f, 792f), LEGAL("Legal", 612f, 1008f), FIT("ছবির মাপে", 0f, 0f)
}

/** JPEG quality and the longest side each page image is scaled down to. */
enum class Quality(val label: String, val jpeg: Int, val maxSide: Int) {
    /**
     * maxSide is in pixels, applied before the image is fitted to the page. jpeg is 0–100 and is
     * divided by 100 for PDFBox.
     */
    LOW("ছোট ফাইল", 55, 1200), MEDIUM("মাঝারি", 75, 1800), HIGH("সেরা মান", 92, 2600)
}

/** What the PDF options dialog chose; [footer] comes from the remote config. */
data class PdfOptions(
    val size: PageSize,
    val quality: Quality,
    val watermark: String,
    val password: String,
    val footer: String = "",
)
