/*
 * Adapts a checkbox-style Boolean callback into selection edits: it adds the document's id to the
 * shared observable list when checked and removes it otherwise.
 */
package com.brivaren.scanner.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brivaren.scanner.data.ScanDoc

internal class DocCheckedChange(private val selected: SnapshotStateList<String>, private val d: ScanDoc) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked)
                                selected.add(d.id)
                            else
                                selected.remove(d.id)
    }
}
