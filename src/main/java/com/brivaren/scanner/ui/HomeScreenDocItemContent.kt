/*
 * Draws one row of the home document list as a card for the item at the given index. A tap runs
 * DocTapAction and a long press runs SelectIfUnselected. Both are rebuilt whenever the row's
 * selection flag or document changes, so neither keeps a stale flag. A selected card uses the
 * theme's primary container color instead of white. The selection list is snapshot state read
 * during composition, so adding or removing an id recomposes the row.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivaren.scanner.data.ScanDoc

internal class HomeScreenDocItemContent(
    private val items: List<ScanDoc>,
    private val selected: SnapshotStateList<String>,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val doc = items[index]
        // Selection is matched by document id, not by object, so a reloaded copy of the same
        // document stays marked.
        val isSel = doc.id in selected
        val toggle = remember(isSel, doc) { SelectIfUnselected(isSel, selected, doc) }
        val open = remember(isSel, doc, state) { DocTapAction(selected, isSel, doc, state) }
        val mod = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .combinedClickable(onClick = open, onLongClick = toggle)
        val bg = if (isSel) MaterialTheme.colorScheme.primaryContainer else Color.White
        Card(
            modifier = mod,
            colors = CardDefaults.cardColors(containerColor = bg),
            elevation = CardDefaults.cardElevation(1.dp)
        ) {
            DocCardContent(doc, selected, isSel)
        }
    }
}
