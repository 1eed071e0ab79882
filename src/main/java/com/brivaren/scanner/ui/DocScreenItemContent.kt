/*
 * Draws one grid cell: the page at the given index, as a numbered thumbnail inside a card whose
 * click opens that page for editing.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivaren.scanner.data.Page
import com.brivaren.scanner.data.ScanDoc

class DocScreenItemContent(
    private val items: List<Page>,
    private val state: AppState,
    private val doc: ScanDoc,
) {
    @Composable
    fun LazyGridItemScope.Content(
        index: Int,
    ) {
        val page = items[index]
        // Remembered per state, doc and index, so recomposition reuses the same click handler.
        val onClick = remember(state, doc, index) { DocScreenPageEditClick(state, doc, index) }
        Card(onClick = onClick) { DocScreenPageThumbnail(doc, page, index).apply { Content() } }
    }
}
