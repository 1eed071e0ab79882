/*
 * The top app bar for the stamp screen, with a back button as its navigation icon and the save
 * action, which receives every page-geometry, stamp and document argument unchanged.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.brivaren.scanner.data.ScanDoc
import java.io.File

@Composable
fun StampScreenTopBar(
    state: AppState,
    left: Float,
    dw: Float,
    top: Float,
    dh: Float,
    pageFile: File,
    stamp: Bitmap,
    doc: ScanDoc,
    index: Int,
    center: MutableState<Offset>,
    stampW: MutableFloatState
) {
    TopAppBar(
        title = StampScreenParts.stampTitle,
        navigationIcon = {
            StampBackButton(state)
        },
        actions = {
            StampScreenActions(
                left,
                dw,
                top,
                dh,
                state,
                pageFile,
                stamp,
                doc,
                index,
                center,
                stampW
            )
        }
    )
}
