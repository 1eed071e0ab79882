/*
 * A save button for the stamp screen that turns the stamp's on-screen center and width into
 * fractions of the displayed page, then applies the stamp inside state.run.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.brivaren.scanner.data.ScanDoc
import java.io.File

@Composable
fun RowScope.StampScreenActions(
    left: Float,
    dw: Float,
    top: Float,
    dh: Float,
    state: AppState,
    pageFile: File,
    stamp: Bitmap,
    doc: ScanDoc,
    index: Int,
    center: MutableState<Offset>,
    stampW: MutableFloatState
) {
    Button(
        onClick = {
            val nx = (center.value.x - left) / dw
            val ny = (center.value.y - top) / dh
            val nw = stampW.floatValue / dw

            state.run("যোগ করা হচ্ছে…") {
                applyStampToPage(state, pageFile, stamp, nx, ny, nw, doc, index)
            }
        },
        content = StampScreenParts.saveLabel,
        modifier = Modifier.padding(end = 8.dp)
    )
}
