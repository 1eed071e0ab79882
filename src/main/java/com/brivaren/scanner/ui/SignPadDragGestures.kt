/*
 * Turns drag gestures into freehand strokes: the stroke in progress is kept in current, starting
 * at the touch point and growing by one point per drag event, and is then moved into strokes.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.signPadDragGestures(
    current: MutableState<List<Offset>>,
    strokes: SnapshotStateList<List<Offset>>
) {
    detectDragGestures(
        onDragStart = { pos ->
            current.value = listOf(pos)
        },
        onDragEnd = {
            if (current.value.size > 1) strokes.add(current.value)
            current.value = emptyList()
        },
        onDrag = { change, _ ->
            current.value = current.value + change.position
        }
    )
}
