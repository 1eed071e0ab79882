package com.brivaren.scanner.remote

/** Feature switches from the remote config; each is on unless the server turns it off. */
data class Features(
    val ocr: Boolean = true,
    val qr: Boolean = true,
    val idCard: Boolean = true,
    val signature: Boolean = true,
    val watermark: Boolean = true,
    val pdfPassword: Boolean = true,
    val driveSync: Boolean = true,
    val importPdf: Boolean = true,
    val importImage: Boolean = true,
)
