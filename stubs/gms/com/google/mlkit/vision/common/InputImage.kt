// Stand-in, not Google's code: ML Kit's InputImage for images in files, as OcrTool calls it.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File

class InputImage private constructor(val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(ctx: Context, uri: Uri): InputImage = InputImage(File(requireNotNull(uri.path)))
    }
}
