/*
 * Runs ML Kit's Latin text recognizer on one image file off the main thread and returns all the
 * recognised text as one string.
 */
package com.brivaren.scanner.ocr

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the printed text of a page image with ML Kit's Latin text recognizer. */
object OcrTool {
    suspend fun recognize(ctx: Context, file: File): String = withContext(Dispatchers.IO) {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Tasks.await blocks this IO thread until the task ends and rethrows its failure; finally
        // closes the per-call recognizer either way.
        try {
            Tasks.await(recognizer.process(InputImage.fromFilePath(ctx, Uri.fromFile(file)))).text
        } finally {
            recognizer.close()
        }
    }
}
