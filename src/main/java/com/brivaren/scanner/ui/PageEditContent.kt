/*
 * Shows the editing screen for one page of a scanned document: a preview image with previous/next
 * buttons, a scrolling row of filter chips and a row of page actions. The shared indexState holds
 * the page position. The navigation buttons and the move actions change it. Filters, rotation and
 * moves go through editPage with a progress message and a PageOps call on doc. The signature and
 * text-stamp actions only set their boolean states, leaving the work to whatever observes them.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brivaren.scanner.R
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Page
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.image.Filter
import com.brivaren.scanner.remote.Features

/** Per-page editor body. */
internal class PageEditContent(
    private val doc: ScanDoc,
    private val page: Page,
    private val indexState: MutableState<Int>,
    private val appState: AppState,
    private val features: Features,
    private val pickSignatureState: MutableState<Boolean>,
    private val textStampState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Because the class is a composable function of PaddingValues, an instance is used directly as
     * content; pad is applied after fillMaxSize so the column stays clear of the surrounding
     * insets.
     */
    @Composable
    override fun invoke(pad: PaddingValues) {
        Column(
            Modifier.fillMaxSize().padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the preview all the height left after the two rows below it.
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The image is loaded from the file that DocRepository.pageFile gives for this
                // page and is scaled to fit without cropping.
                AsyncImage(
                    model = DocRepository.pageFile(doc, page), contentDescription = null,
                    contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize(),
                )
                // Each button appears only when a neighbouring page exists; with a single page
                // (lastIndex 0) neither is shown.
                if (indexState.value > 0) RoundBtn(Modifier.align(Alignment.CenterStart), false, {
                    indexState.value--
                })
                if (indexState.value < doc.pages.lastIndex) RoundBtn(Modifier.align(Alignment.CenterEnd), true, {
                    indexState.value++
                })
            }
            // Filter chips, horizontally scrollable
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                // There is one chip per Filter entry, none marked selected; tapping one applies
                // that filter to the page at the current index.
                for (f in Filter.entries) {
                    FilterChip(
                        selected = false, onClick = {
                            val i = indexState.value
                            editPage(appState, "ফিল্টার দেওয়া হচ্ছে…") { PageOps.applyFilter(doc, i, f) }
                        },
                        label = { FilterLabel(f) },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF1C1C1C)).horizontalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
            ) {
                // Each action copies the index into i before calling editPage, so the PageOps
                // block works on the page shown at tap time even if indexState changes later.
                DarkAction(painterResource(R.drawable.ic_rotate_left), "বামে ঘোরান") {
                    val i = indexState.value
                    // The only difference between the two rotate actions is the angle passed to
                    // PageOps.rotate, -90f here and 90f below.
                    editPage(appState, "ঘোরানো হচ্ছে…") { PageOps.rotate(doc, i, -90f) }
                }
                DarkAction(painterResource(R.drawable.ic_rotate_right), "ডানে ঘোরান") {
                    val i = indexState.value
                    editPage(appState, "ঘোরানো হচ্ছে…") { PageOps.rotate(doc, i, 90f) }
                }
                // The signature action is shown only when features.signature is true.
                if (features.signature) {
                    DarkAction(rememberVectorPainter(Icons.Default.Create), "সিগনেচার") {
                        pickSignatureState.value = true
                    }
                }
                DarkAction(painterResource(R.drawable.ic_text), "লেখা যোগ") {
                    textStampState.value = true
                }
                DarkAction(rememberVectorPainter(Icons.AutoMirrored.Filled.KeyboardArrowLeft), "আগে সরান") {
                    // The bounds check stops a move past the first page. The index is then
                    // decremented so the view follows the page: a page at index 2 moves to 1 and
                    // indexState becomes 1.
                    if (indexState.value > 0) {
                        val i = indexState.value
                        editPage(appState, "সরানো হচ্ছে…") { PageOps.move(doc, i, -1) }
                        // This runs right after editPage is called, which is why the block uses
                        // the captured i and not indexState.
                        indexState.value--
                    }
                }
                DarkAction(rememberVectorPainter(Icons.AutoMirrored.Filled.KeyboardArrowRight), "পরে সরান") {
                    // This mirrors the previous action and is allowed only below lastIndex: with 5
                    // pages, index 2 moves to 3 and indexState follows to 3.
                    if (indexState.value < doc.pages.lastIndex) {
                        val i = indexState.value
                        editPage(appState, "সরানো হচ্ছে…") { PageOps.move(doc, i, 1) }
                        indexState.value++
                    }
                }
            }
        }
    }
}
