/*
 * Drives the page editor through the UI, then checks the page files and the document list in
 * DocRepository. Each test seeds a document with doc and opens the editor on one page with edit.
 * It clicks a tool, then waits with editDone until the repository and the page file both show the
 * change, because edits land asynchronously. Pages are decoded straight from
 * DocRepository.pageFile, so the assertions see what is on disk rather than what is on screen.
 */
package com.brivaren.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page editor, signature pad and stamps. */
class EditTest : AppTest() {
    /**
     * A getter, so each read returns the repository's current list rather than a snapshot taken at
     * construction.
     */
    private val docs get() = DocRepository.docs.value
    /**
     * Decodes page i of d from disk. The default d is docs.single(), which throws unless exactly
     * one document exists.
     */
    private fun page(d: ScanDoc = docs.single(), i: Int = 0): Bitmap = BitmapFactory.decodeFile(DocRepository.pageFile(d, d.pages[i]).path)

    /** Opens the page editor on page [n] of the only document. */
    private fun edit(name: String, n: Int = 1) {
        launch()
        click(name)
        // Clicks the thumbnail labelled with the 1-based page number. The header then starts with
        // "n / ", which the substring wait matches: for n = 2 it reads "2 / 3" in a three-page
        // document.
        click("$n")
        waitFor("$n / ", substring = true)
    }

    /** The dialog's controls that have no text: swatches, signature thumbnails. */
    private fun textless() = nodes(dialog = true).filter {
        // A node counts only if it is clickable and has neither editable nor displayed text. Tests
        // index into this list by position, so the dialog's node order matters.
        SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config && SemanticsProperties.Text !in it.config
    }

    /** Waits for the edit to land; the page file may be mid-replace while it is looked at. */
    private fun editDone(change: () -> Boolean) = waitUntil { runCatching(change).getOrDefault(false) && !has("হচ্ছে…", substring = true) }

    /**
     * A right turn swaps width and height, so the page comes out 400 wide by 300 high. The test
     * then checks that neither applying a filter nor going back to the original undoes the turn.
     */
    @Test fun rotateRightSwapsSidesAndSurvivesAFilterSwitch() {
        doc("Tall")
        edit("Tall")
        click("ডানে ঘোরান")
        editDone { page().width == 400 }
        click("ধূসর")
        // A filter stores the pre-filter file name in orig, so a non-blank orig marks the filter
        // as applied.
        editDone { docs.single().pages[0].orig.isNotBlank() }
        assertEquals(400 to 300, page().let { it.width to it.height })
        click("আসল")
        // Going back to the original clears orig. The unchanged 400 by 300 size shows the rotation
        // was kept.
        editDone { docs.single().pages[0].orig.isBlank() }
        assertEquals(400 to 300, page().let { it.width to it.height })
    }

    @Test fun filterThenOriginalGivesBackTheOriginalFile() {
        val d = doc("Colour")
        // Raw bytes are captured rather than pixels, so the final comparison proves the very same
        // file came back and not a re-encoded copy.
        val before = DocRepository.pageFile(d, d.pages[0]).readBytes()
        edit("Colour")
        click("সাদা-কালো")
        // After the filter, orig holds the original page's file name, so the original is kept
        // aside while the page uses a new file.
        editDone { docs.single().pages[0].orig == d.pages[0].file }
        val p = page()
        // A black-and-white result has equal red and green at a sample pixel; (5, 5) is a point
        // near the corner inside the page.
        assertEquals(Color.red(p.getPixel(5, 5)), Color.green(p.getPixel(5, 5)))
        click("আসল")
        // Choosing the original points the page back at its first file name.
        editDone { docs.single().pages[0].file == d.pages[0].file }
        assertTrue(before.contentEquals(DocRepository.pageFile(d, d.pages[0]).readBytes()))
    }

    @Test fun movingPageTwoEarlierMakesItPageOne() {
        val d = doc("Three", pages = 3)
        // Opens the second of three pages. Moving it earlier swaps it with the first and leaves
        // the third where it was.
        edit("Three", 2)
        click("আগে সরান")
        editDone { docs.single().pages[0] == d.pages[1] }
        assertEquals(listOf(d.pages[1], d.pages[0], d.pages[2]), docs.single().pages)
        // The editor follows the moved page, so the header now numbers it 1 of 3.
        waitFor("1 / 3")
    }

    @Test fun mirrorFlipsThePixels() {
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Left half red, right half blue. The image is saved as PNG so the colours survive without
        // lossy compression.
        for (x in 100 until 200) for (y in 0 until 100) bmp.setPixel(x, y, Color.BLUE)
        val d = doc("Halves")
        // Overwrites the seeded page with the two-colour image before the editor opens.
        DocRepository.pageFile(d, d.pages[0]).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        edit("Halves")
        click("মিরর")
        // A mirror writes a new page file, so a changed file name marks the edit as done.
        editDone { docs.single().pages[0].file != d.pages[0].file }
        // After a horizontal flip, x = 20 on the left must be blue and x = 180 on the right must
        // be red.
        assertTrue(Color.blue(page().getPixel(20, 50)) > 200 && Color.red(page().getPixel(180, 50)) > 200)
    }

    /**
     * Dragging the top-left handle past the bottom-right collapses the frame to its minimum, which
     * the test expects to be a 20 by 20 page.
     */
    @Test fun cropToTheSmallestFrameGivesAPageOfThatSize() {
        doc("Crop me")
        edit("Crop me")
        click("ক্রপ")
        waitFor("ক্রপ")
        // The decor view's size gives the screen size, so the swipe can end on the bottom-right
        // pixel.
        val root = activity.window.decorView
        // Drag the frame's top-left corner (the page's, under the 64 px bar) past its bottom-right.
        swipe(Offset(10f, 66f), Offset(root.width - 1f, root.height - 1f))
        click("সংরক্ষণ")
        editDone { page().width == 20 }
        assertEquals(20, page().height)
    }

    /**
     * Deleting the first of two pages leaves only the second. Deleting the last remaining page
     * removes the whole document, and the home header then shows a count of 0.
     */
    @Test fun deletingPagesAndTheLastOneDeletesTheDoc() {
        val d = doc("Two", pages = 2)
        edit("Two")
        clickDesc("Delete")
        click("মুছে ফেলুন")
        editDone { docs.single().pages == listOf(d.pages[1]) }
        waitFor("1 / 1")
        clickDesc("Delete")
        click("মুছে ফেলুন")
        waitUntil { docs.isEmpty() }
        waitFor("আমার ডকুমেন্ট (0)")
    }

    @Test fun drawnSignatureIsSavedOfferedAgainAndPlacedOnThePage() {
        doc("Contract", pages = 1)
        val before = page()
        edit("Contract")
        click("সিগনেচার")
        click("নতুন স্বাক্ষর")
        waitFor("সই আঁকুন")
        swipe(Offset(60f, 200f), Offset(260f, 260f))
        click("পরবর্তী")
        val sigs = File(app.filesDir, "signatures")
        // Exactly one file under filesDir/signatures proves the drawing was stored before it was
        // placed. list() returns null if the folder is missing, and the !! turns that into a
        // failure.
        assertEquals(1, sigs.list()!!.size)
        click("সংরক্ষণ")
        editDone { !page().sameAs(before) }
        val after = page()
        var changed = 0
        // Sampling every second pixel in both directions is enough to catch the stamped stroke, at
        // a quarter of the reads.
        for (x in 0 until after.width step 2) for (y in 0 until after.height step 2) if (after.getPixel(x, y) != before.getPixel(x, y)) changed++
        assertTrue(changed > 0)
        click("সিগনেচার")
        waitFor("স্বাক্ষর বসান")
        // With a saved signature, the picker's empty-list message must not appear. Tapping the
        // first text-less control then leads on to the placing screen, which shows that the
        // signature is offered again.
        assertFalse(has("কোনো সেভ করা সিগনেচার নেই", substring = true))
        act(textless()[0])
        waitFor("সই বসান")
    }

    @Test fun redTextStampPutsRedPixelsOnThePage() {
        doc("Form")
        edit("Form")
        click("লেখা যোগ")
        type("OK")
        // Picks the third text-less control in the dialog. The test depends on the swatch order
        // putting red there, which the pixel count below checks.
        act(textless()[2])
        click("ঠিক আছে")
        click("সংরক্ষণ")
        // Waits for the placing screen's label to disappear, which marks the stamp as saved.
        editDone { !has("সই বসান") }
        val p = page()
        var red = 0
        // A pixel counts as red when red > 150 and both green and blue < 90; white (255, 255, 255)
        // fails on green. More than 20 such pixels means the text was drawn.
        for (x in 0 until p.width) for (y in 0 until p.height) p.getPixel(x, y).let { if (Color.red(it) > 150 && Color.green(it) < 90 && Color.blue(it) < 90) red++ }
        assertTrue(red > 20)
    }
}
