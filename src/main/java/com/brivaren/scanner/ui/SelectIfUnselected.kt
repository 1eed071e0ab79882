/*
 * Adds the document's id to the selection only when isSel, fixed at construction, is false.
 */
package com.brivaren.scanner.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brivaren.scanner.data.ScanDoc

internal class SelectIfUnselected(private val isSel: Boolean, private val selected: SnapshotStateList<String>, private val d: ScanDoc) : () -> Unit {
    override fun invoke() {
        if (!isSel) selected.add(d.id)
    }
}
