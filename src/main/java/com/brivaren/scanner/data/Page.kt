package com.brivaren.scanner.data

data class Page(
    val file: String,        // filename inside the doc folder (the working/current image)
    val orig: String = "",   // filename of the original image
    val ocr: String = ""
)
