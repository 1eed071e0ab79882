/*
 * Renders the confirm button of a delete dialog: clicking it deletes each selected document id
 * through DocRepository, empties the shared selection, lowers the confirmation flag and calls
 * state.changed.
 */
package com.brivaren.scanner.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.brivaren.scanner.data.DocRepository

internal class HomeScreenDeleteButton(
    private val state: AppState,
    private val selected: SnapshotStateList<String>,
    private val confirmDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val onConfirm = remember(state) {
            {
                // The callback is kept while state is the same instance, and it reads selected
                // only when clicked.
                selected.toList().forEach { DocRepository.delete(it) }
                selected.clear()
                confirmDelete.value = false
                state.changed()
            }
        }
        TextButton(onClick = onConfirm) { DeleteConfirmLabel() }
    }
}
