package com.brivaren.scanner.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brivaren.scanner.data.ScanDoc

/**
 * Tap handler for a document row. The selected state is captured when the handler is built, so it
 * reflects that recomposition.
 */
internal class DocTapAction(private val selected: SnapshotStateList<String>, private val isSel: Boolean, private val d: ScanDoc, private val state: AppState) : () -> Unit {
    override fun invoke() {
        // While a selection is active, taps toggle selection instead of opening the document
        if (selected.isNotEmpty()) {
                            if (isSel) selected.remove(d.id) else selected.add(d.id)
                        } else {
                            // When nothing is selected, a tap opens the document screen for this
                            // id.
                            state.push(Screen.Doc(d.id))
                        }
    }
}
