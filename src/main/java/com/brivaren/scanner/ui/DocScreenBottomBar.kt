package com.brivaren.scanner.ui

import androidx.compose.material3.BottomAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.remote.Features

internal class DocScreenBottomBar(
    private val state: AppState,
    private val doc: ScanDoc,
    private val f: Features,
    private val pdfAction: MutableState<PdfAction?>,
) {
    @Composable
    fun Content() {
        // Holds only the white bar container; the buttons and PDF action state are passed through
        // unchanged to DocScreenBottomBarActions.
        BottomAppBar(containerColor = Color.White) { DocScreenBottomBarActions(state, doc, f, pdfAction) }
    }
}
