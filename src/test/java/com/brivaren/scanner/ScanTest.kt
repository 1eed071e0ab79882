/*
 * Exercises the scan paths with StandInCamera supplying the images. scan sets the images, presses
 * a button and completes the IntentSender round trip that Robolectric records, so the app receives
 * pages as if a scanner activity had returned them. Tests then read DocRepository's documents and
 * the decoded page files. They cover a new multi-page document, the ID card merge, adding to an
 * existing document, OCR caching and search, and QR results.
 */
package com.brivaren.scanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.brivaren.scanner.data.DocRepository
import com.google.mlkit.vision.common.StandInCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The document scanner, ID card, adding pages, OCR and QR on the Play services stand-ins. */
class ScanTest : AppTest() {
    private val docs get() = DocRepository.docs.value

    /** Points the camera at [shots], presses [button] and lets the scanner return its pages. */
    private fun scan(button: String, vararg shots: File) {
        StandInCamera.images = shots.toList()
        click(button)
        // The scanner starts through an IntentSender; waiting for the recorded request avoids
        // replying before one exists.
        waitUntil { shadowOf(activity).lastIntentSenderRequest != null }
        val req = shadowOf(activity).lastIntentSenderRequest
        // Replies RESULT_OK under the recorded request code, with the next started activity's
        // intent as data, so the app matches the result to its own launcher.
        shadowOf(activity).callOnActivityResult(req.requestCode, Activity.RESULT_OK, shadowOf(app).nextStartedActivity)
    }

    @Test fun scanningTwoImagesOpensANewTwoPageDoc() {
        launch()
        scan("স্ক্যান করুন", image("a.jpg"), image("b.jpg"))
        waitFor("PDF শেয়ার")
        assertEquals(2, docs.single().pages.size)
    }

    /**
     * Size of a single-page document's only page; pages.single() fails the test if there is more
     * than one.
     */
    private fun size(d: com.brivaren.scanner.data.ScanDoc) =
        BitmapFactory.decodeFile(DocRepository.pageFile(d, d.pages.single()).path).let { it.width to it.height }

    @Test fun idCardMergesFrontAboveBackOnOnePage() {
        launch()
        scan("আইডি কার্ড", image("front.jpg", Color.RED, 300, 190), image("back.jpg", Color.BLUE, 300, 190))
        waitFor("PDF শেয়ার")
        val (w, h) = size(docs.single())
        // Two 300 by 190 images stacked give a page at least 300 wide and 380 high.
        assertTrue(w >= 300 && h >= 380)
        val page = BitmapFactory.decodeFile(DocRepository.pageFile(docs.single(), docs.single().pages[0]).path)
        // Samples the horizontal centre at a quarter and at three quarters of the height: the top
        // must be red (front) and the bottom blue (back).
        assertTrue(Color.red(page.getPixel(w / 2, h / 4)) > 200 && Color.blue(page.getPixel(w / 2, h * 3 / 4)) > 200)

        activity.onBackPressedDispatcher.onBackPressed()
        // A lone ID image gives a page under 380 high, so nothing is stacked without a back. The
        // test reads docs.first() as the newer document.
        scan("আইডি কার্ড", image("front2.jpg", Color.RED, 300, 190))
        waitUntil { docs.size == 2 }
        assertTrue(size(docs.first()).second < 380)
    }

    @Test fun addingAScannedPageToATwoPageDocGivesThree() {
        doc("Receipts", pages = 2)
        launch()
        click("Receipts")
        // The existing document is opened first, so the scanned page joins it instead of starting
        // a new document.
        scan("পেজ যোগ", image("c.jpg"))
        waitUntil { docs.single().pages.size == 3 }
    }

    @Test fun ocrReadsStoresAndIsNotRepeated() {
        val d = doc("Printed")
        val bmp = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Large anti-aliased text on white for the recogniser; JPEG quality 95 keeps the letter
        // edges clear.
        Canvas(bmp).drawText("HELLO WORLD", 40f, 180f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 110f })
        val file = DocRepository.pageFile(d, d.pages[0])
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        launch()
        click("Printed")
        click("লেখা বের")
        waitFor("HELLO WORLD", substring = true)
        // The recognised text is stored in the page's ocr field, not only shown on screen.
        assertTrue("HELLO" in docs.single().pages[0].ocr)

        // Blank the image: a second visit shows the stored text, so it wasn't read again.
        image("blank.jpg", Color.WHITE).copyTo(file, overwrite = true)
        activity.onBackPressedDispatcher.onBackPressed()
        // idle lets the back navigation settle before the OCR button is clicked again.
        idle()
        click("লেখা বের")
        waitFor("HELLO WORLD", substring = true)

        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        clickDesc("খুঁজুন")
        type("world")
        // Two backs return home. The lowercase query "world" finds the one document, so search
        // covers the stored OCR text regardless of case.
        waitFor("খোঁজার ফল (1)")
    }

    private fun qr(text: String) = File(app.cacheDir, "qr.png").also { f ->
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        // Draws ZXing's BitMatrix cell by cell into a 300 by 300 PNG, with set cells black.
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * A link result offers to open it. Plain text only offers to copy.
     */
    @Test fun qrOfALinkOffersToOpenItPlainTextDoesNot() {
        launch()
        StandInCamera.images = listOf(qr("https://example.com/pay"))
        click("QR স্ক্যান")
        waitFor("https://example.com/pay")
        assertTrue(has("লিংক খুলুন"))
        click("বন্ধ")
        StandInCamera.images = listOf(qr("just some words"))
        click("QR স্ক্যান")
        waitFor("just some words")
        assertFalse(has("লিংক খুলুন"))
        assertTrue(has("কপি"))
    }
}
