package com.brivaren.scanner.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pan moves the stamp center, pinch scales the stamp width. */
suspend fun PointerInputScope.detectStampTransform(
    center: MutableState<Offset>,
    stampW: MutableFloatState,
) {
    // Pan and zoom are applied together here; rotation is ignored.
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        center.value = center.value + pan
        // Zoom multiplies the width each event, so 100f pinched by 1.5 becomes 150f; clamping to
        // 30f..3000f keeps repeated pinches from collapsing or exploding it.
        stampW.floatValue = (stampW.floatValue * zoom).coerceIn(30f, 3000f)
    }
}
