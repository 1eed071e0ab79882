// The start launcher (README): the stand-in backend on 127.0.0.1, the app's settings pointed at it,
// MainActivity launched under Robolectric as on a device (WorkManager from the manifest's startup
// provider); prints the texts on screen and writes a PNG of it.
package com.brivaren.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test

class StartApp : AppTest() {
    @Test fun start() {
        launch(asDevice = true)
        // Waits for the first screen's text, so the dump and screenshot show a loaded screen.
        waitFor("আমার ডকুমেন্ট", substring = true)
        val texts = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("\n== On screen ==\n" + texts.joinToString("\n"))
        val view = activity.window.decorView
        // createBitmap throws if the view has not been laid out to a nonzero size.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The png system property overrides this path.
        val png = File(System.getProperty("png") ?: "target/start.png").absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: $png ==")
    }
}
