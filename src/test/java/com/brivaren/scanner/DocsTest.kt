/*
 * End-to-end tests of the home list, imports, document actions and exports. Each runs the real
 * activity through AppTest and answers its pickers with answer(). Results are checked in
 * DocRepository's document list, the server's recorded events, toasts and the intents the app
 * starts. Printing goes to ShadowPrintManager, which keeps the adapter so the test can drive it.
 * FolderProvider plays a document tree provider, so that pages saved as images become real files.
 */
package com.brivaren.scanner

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.pdf.PageSize
import com.brivaren.scanner.pdf.PdfOptions
import com.brivaren.scanner.pdf.PdfTools
import com.brivaren.scanner.pdf.Quality
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Home list, imports, document actions and exports. */
@Config(shadows = [DocsTest.ShadowPrintManager::class])
class DocsTest : AppTest() {
    /**
     * The repository's current document list, read fresh on each access.
     */
    private val docs get() = DocRepository.docs.value

    /**
     * The picker answer carries two URIs in ClipData: the first as the clip's raw URI, the second
     * as an added item. A single document of two pages must result, and the server must get one
     * import_image event counting 2.
     */
    @Test fun importTwoImagesOpensANewTwoPageDocAndReportsTheEvent() {
        launch()
        click("ছবি ইমপোর্ট")
        val picked = ClipData.newRawUri("", Uri.fromFile(image("a.jpg"))).apply { addItem(ClipData.Item(Uri.fromFile(image("b.jpg")))) }
        answer(Intent().apply { clipData = picked })
        waitFor("PDF শেয়ার")
        assertEquals(2, docs.single().pages.size)
        waitUntil { server.events.any { it.getString("event") == "import_image" } }
        assertEquals(2, server.events.first { it.getString("event") == "import_image" }.getInt("count"))
    }

    /**
     * Blank pages only. With a password it becomes the user password, so opening the file without
     * it fails.
     */
    private fun pdf(name: String, pages: Int, password: String? = null) = File(app.cacheDir, name).also { f ->
        PDDocument().use { d ->
            repeat(pages) { d.addPage(PDPage()) }
            password?.let { d.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            d.save(f)
        }
    }

    /**
     * The back press returns to the home list. A password-protected PDF then gives a toast and no
     * new document, so the count stays at 1.
     */
    @Test fun importPdfMakesOnePagePerPdfPageAndAProtectedOneFails() {
        launch()
        click("PDF ইমপোর্ট")
        answer(Intent().setData(Uri.fromFile(pdf("two.pdf", 2))))
        waitFor("PDF শেয়ার")
        assertEquals(2, docs.single().pages.size)
        activity.onBackPressedDispatcher.onBackPressed()
        click("PDF ইমপোর্ট")
        val toasts = ShadowToast.shownToastCount()
        answer(Intent().setData(Uri.fromFile(pdf("locked.pdf", 1, "secret"))))
        waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals(1, docs.size)
    }

    /**
     * The search matches the name regardless of case ("electric") and the OCR text ("NOON" against
     * "meeting at noon"). The folder chip then filters the list. A long press starts selection,
     * and the delete must be confirmed in a dialog.
     */
    @Test fun homeSearchesNameAndTextFiltersFoldersAndDeletesSelected() {
        doc("Electric bill", folder = "Bills")
        doc("Notes", ocr = "meeting at noon")
        launch()
        waitFor("আমার ডকুমেন্ট (2)")
        clickDesc("খুঁজুন")
        type("electric")
        waitFor("খোঁজার ফল (1)")
        type("NOON")
        waitFor("খোঁজার ফল (1)")
        assertTrue(has("Notes"))
        clickDesc("বন্ধ")
        click("Bills")
        waitFor("আমার ডকুমেন্ট (1)")
        assertFalse(has("Notes"))
        click("সব")
        act(find("Notes")[0], SemanticsActions.OnLongClick)
        waitFor("1টি নির্বাচিত")
        clickDesc("মুছুন")
        click("মুছে ফেলুন")
        waitFor("আমার ডকুমেন্ট (1)")
        assertEquals(listOf("Electric bill"), docs.map { it.name })
    }

    /**
     * Invalid page text only gives a toast. "2-3" makes a new document named "Tax (2-3)" in the
     * same folder, holding the second and third pages. Those pages are compared with
     * whole.pages.drop(1) by byte size.
     */
    @Test fun renameMoveAndExtractPages() {
        doc("Old", pages = 3)
        launch()
        click("Old")
        clickDesc("নাম পরিবর্তন")
        type("Tax")
        click("নিশ্চিত")
        waitUntil { docs.single().name == "Tax" }
        clickDesc("মেনু")
        click("Move to folder…")
        type("Papers")
        click("নিশ্চিত")
        waitUntil { docs.single().folder == "Papers" }
        clickDesc("মেনু")
        click("Split document…")
        type("x")
        click("নিশ্চিত")
        assertEquals("সঠিক পেজ নম্বর দিন", ShadowToast.getTextOfLatestToast())
        clickDesc("মেনু")
        click("Split document…")
        type("2-3")
        click("নিশ্চিত")
        waitUntil { docs.size == 2 }
        val part = docs.first { it.name == "Tax (2-3)" }
        val whole = docs.first { it.name == "Tax" }
        assertEquals(whole.pages.drop(1).map { DocRepository.pageFile(whole, it).readBytes().size },
            part.pages.map { DocRepository.pageFile(part, it).readBytes().size })
        assertEquals("Papers", part.folder)
    }

    /**
     * In the export dialog, the first text field is the watermark and the second the password;
     * each is typed only when given.
     */
    private fun exportWith(action: String, watermark: String = "", password: String = "") {
        click(action)
        if (watermark.isNotEmpty()) type(watermark, 0)
        if (password.isNotEmpty()) type(password, 1)
        click("এগিয়ে যান")
    }

    @Test fun pdfShareAndSaveHoldEveryPageWatermarkFooterAndPassword() {
        // The server config turns on the export watermark, which adds a footer to the exported
        // pages.
        server.config = JSONObject("""{"export_watermark":{"enabled":true,"text":"ডিজিটাল স্ক্যানার দিয়ে তৈরি"}}""")
        val d = doc("Report", pages = 2)
        launch()
        click("Report")
        exportWith("PDF শেয়ার", "গোপনীয়", "1234")
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val uri = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = File(File(app.cacheDir, "export"), uri.lastPathSegment!!)
        // Opening without a password must throw InvalidPasswordException, which shows the password
        // was applied.
        assertTrue(runCatching { PDDocument.load(shared).close() }.exceptionOrNull() is InvalidPasswordException)
        // The same pages exported without watermark and footer.
        val bare = File(app.cacheDir, "bare.pdf")
        // The same pages with an empty watermark and footer, as a pixel baseline for the shared
        // file.
        PdfTools.buildPdf(d.pages.map { DocRepository.pageFile(d, it) }, bare, PdfOptions(PageSize.A4, Quality.MEDIUM, "", ""))
        fun firstPage(f: File, password: String) = PDDocument.load(f, password).use { p ->
            assertEquals(2, p.numberOfPages)
            PDFRenderer(p).renderImage(0).let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        }
        val marked = firstPage(shared, "1234")
        val plain = firstPage(bare, "")
        // A4 is 842 pt tall. Indices from 595 × 815 onward are therefore the last 27 rows of the
        // first page, and any difference above them is the watermark.
        val margin = 595 * 815 // A4 at 72 dpi is 595 px wide; the footer stands in the bottom margin
        assertTrue("watermark", (0 until margin).any { marked[it] != plain[it] })
        assertTrue("footer", (margin until plain.size).any { marked[it] != plain[it] })

        // Save goes through a create-document picker, here answered with a plain file URI.
        exportWith("PDF সেভ")
        val target = File(app.cacheDir, "saved.pdf")
        answer(Intent().setData(Uri.fromFile(target)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "PDF সেভ হয়েছে" }
        PDDocument.load(target).use { assertEquals(2, it.numberOfPages) }
    }

    /**
     * Records the job name and adapter instead of printing. The companion field is static, so it
     * is reset at the start of the print test.
     */
    @Implements(PrintManager::class)
    class ShadowPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attrs: PrintAttributes?): PrintJob? { printed = name to adapter; return null }
        companion object { var printed: Pair<String, PrintDocumentAdapter>? = null }
    }

    @Test fun printHandsThePdfToThePrintService() {
        ShadowPrintManager.printed = null
        doc("Letter", pages = 2)
        launch()
        click("Letter")
        exportWith("প্রিন্ট")
        waitUntil { ShadowPrintManager.printed != null }
        val (job, adapter) = ShadowPrintManager.printed!!
        assertEquals("Letter", job)
        val out = File(app.cacheDir, "printed.pdf")
        // A null cancel signal lets onLayout report finished. The empty callback subclasses just
        // accept the results, and onWrite copies the PDF into the descriptor.
        adapter.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {}, Bundle())
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use { fd ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        PDDocument.load(out).use { assertEquals(2, it.numberOfPages) }
    }

    /** A folder the user picked with the document tree picker. */
    class FolderProvider : android.content.ContentProvider() {
        /**
         * DocumentsContract.createDocument reaches a provider through call(). This creates an
         * empty file in dir, named by the display name, and returns its file URI for the app to
         * write into. The other operations return nothing.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val f = File(dir, extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
            return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, Uri.fromFile(f)) }
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: android.content.ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * Set before the provider is registered, since call() writes there.
         */
        companion object { lateinit var dir: File }
    }

    @Test fun pagesSavedIntoAFolderAndSharedAsImages() {
        FolderProvider.dir = File(app.cacheDir, "picked").apply { mkdirs() }
        Robolectric.setupContentProvider(FolderProvider::class.java, "folders")
        // The slash in the document's name turns into an underscore in the saved file names, each
        // followed by its 1-based page number.
        val d = doc("Bill/1", pages = 2)
        launch()
        click("Bill/1")
        clickDesc("মেনু")
        click("Save all pages as images")
        answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("folders", "root")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "2টি ছবি সেভ হয়েছে" }
        assertEquals(listOf("Bill_1_1.jpg", "Bill_1_2.jpg"), FolderProvider.dir.list()!!.sorted())
        assertTrue(File(FolderProvider.dir, "Bill_1_2.jpg").readBytes().contentEquals(DocRepository.pageFile(d, d.pages[1]).readBytes()))

        clickDesc("মেনু")
        // Two pages are shared as ACTION_SEND_MULTIPLE, and each URI's last segment is a stored
        // page's file name, in page order.
        click("Share all pages as images")
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        assertEquals(d.pages.map { it.file }, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })
    }
}
