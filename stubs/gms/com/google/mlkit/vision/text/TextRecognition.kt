// Stand-in, not Google's code: ML Kit's on-device text recognizer. The recognition itself is handed
// to Debian's tesseract (English), so a page's real printed text is read.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : AutoCloseable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) {
        // English only here; ML Kit's Latin model reads many languages.
        val p = ProcessBuilder("tesseract", image.file.absolutePath, "stdout", "-l", "eng").start()
        val out = p.inputStream.bufferedReader().readText()
        p.errorStream.readBytes()
        if (p.waitFor() != 0) throw IOException("tesseract failed on ${image.file.name}")
        Text(out.trim())
    }

    override fun close() = worker.shutdown()
}
