/*
 * Builds the document screen's bottom row of evenly spaced actions: adding pages, opening text
 * extraction and three PDF actions. Adding a page launches the scanner through AppState, and text
 * extraction pushes an OCR screen. The PDF buttons do no PDF work here. Each one only writes a
 * PdfAction into the shared pdfAction state, and the code that reads that state carries out the
 * share, save or print.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import com.brivaren.scanner.R
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.remote.Features

@Composable
internal fun DocScreenBottomBarActions(
    state: AppState, doc: ScanDoc, f: Features, pdfAction: MutableState<PdfAction?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Passes doc.id inside ScanMode.Add, so the scanner launch carries the document it is for.
        BarAction(
            icon = rememberVectorPainter(Icons.Default.Add),
            label = "পেজ যোগ",
            onClick = { state.launchScanner(ScanMode.Add(doc.id)) },
        )
        // The text-extraction button appears only when the ocr flag on Features is true. When it
        // is false the row has four buttons, and SpaceEvenly spreads them across the width.
        if (f.ocr) BarAction(
            icon = painterResource(R.drawable.ic_text),
            label = "লেখা বের",
            onClick = { state.push(Screen.Ocr(doc.id)) },
        )
        // Share, save and print each set pdfAction to one PdfAction value. Resetting it is left to
        // the code that reads it.
        BarAction(
            icon = rememberVectorPainter(Icons.Default.Share),
            label = "PDF শেয়ার",
            onClick = { pdfAction.value = PdfAction.SHARE },
        )
        BarAction(
            icon = painterResource(R.drawable.ic_download),
            label = "PDF সেভ",
            onClick = { pdfAction.value = PdfAction.SAVE },
        )
        BarAction(
            icon = painterResource(R.drawable.ic_print),
            label = "প্রিন্ট",
            onClick = { pdfAction.value = PdfAction.PRINT },
        )
    }
}
