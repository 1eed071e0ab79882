/*
 * Shows one scanned document as an adaptive grid of its pages, with top and bottom bars and
 * dialogs to rename it, move it to a folder, extract pages, delete it or pick PDF options. Each
 * dialog's visibility is a remembered MutableState flag; the state objects are handed to the bar
 * composables, and the screen shows a dialog while its flag is set. The PDF flow runs through
 * pdfAction: a non-null value opens the options dialog, and handlePdfOptions then shares, prints
 * or opens the save picker. Long work goes through state.run with a status message.
 */
package com.brivaren.scanner.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.pdf.PdfOptions
import com.brivaren.scanner.pdf.PdfTools
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the document's PDF in the export dir, with the footer text taken from the config.
suspend fun buildPdfFor(state: AppState, doc: ScanDoc, opts: PdfOptions): File = withContext(Dispatchers.IO) {
    // The PDF is named from the sanitised document name plus ".pdf" inside the export directory.
    val out = File(exportDir(state.ctx), PdfTools.safeFileName(doc.name) + ".pdf")
    // Page entries are resolved to image files in page order, and the dialog's footer is replaced
    // by the configured watermark while every other option is kept.
    PdfTools.buildPdf(doc.pages.map { DocRepository.pageFile(doc, it) }, out, opts.copy(footer = state.config.footerWatermark))
    out
}

@Composable
fun DocScreen(state: AppState, docId: String) {
    val ctx = state.ctx
    val act = LocalContext.current as Activity
    // Collecting the repository flow recomposes the screen whenever any document changes, so
    // renames and folder moves show at once.
    val docs by DocRepository.docs.collectAsState()
    // When the id is no longer in the list, for example after deletion, the screen pops itself
    // once per docId and returns early so nothing below is composed.
    val doc = docs.firstOrNull { it.id == docId } ?: run { LaunchedEffect(docId) { state.pop() }; return }
    val f = state.config.features

    val menu = remember { mutableStateOf(false) }
    // Each flag is kept both as a State object, for bars that set it, and as a delegate, for
    // reading and clearing here.
    val renameState = remember { mutableStateOf(false) }
    var rename by renameState
    val moveFolderState = remember { mutableStateOf(false) }
    var moveFolder by moveFolderState
    val extractState = remember { mutableStateOf(false) }
    var extract by extractState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Holds the chosen options until the save picker returns, because its result arrives in a
    // later callback.
    val pdfOptsState = remember { mutableStateOf<PdfOptions?>(null) }
    val pdfOpts by pdfOptsState
    val pdfActionState = remember { mutableStateOf<PdfAction?>(null) }
    var pdfAction by pdfActionState

    // Nothing is written when the user cancels the picker (null uri) or no options were stored.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val opts = pdfOpts
        if (uri != null && opts != null) state.run("PDF তৈরি হচ্ছে…") { savePdf(state, doc, opts, ctx, uri) }
    }
    val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) state.run("ছবি সেভ হচ্ছে…") { saveImages(ctx, doc, uri) }
    }

    Scaffold(
        topBar = { DocScreenTopBar(doc, renameState, state, menu, treeLauncher, ctx, moveFolderState, extractState, confirmDeleteState) },
        bottomBar = { DocScreenBottomBar(state, doc, f, pdfActionState).Content() },
    ) { pad ->
        val pages = doc.pages
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(pad),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by page file keeps each tile's identity when pages are removed or reordered.
            itemsIndexed(pages, key = { _, p -> p.file }) { idx, _ ->
                with(DocScreenItemContent(pages, state, doc)) { Content(idx) }
            }
        }
    }

    pdfAction?.let { action ->
        val title = when (action) { PdfAction.SHARE -> "PDF শেয়ার"; PdfAction.SAVE -> "PDF সেভ"; PdfAction.PRINT -> "প্রিন্ট" }
        // The password field is offered only when the feature is on and the action is not
        // printing.
        PdfOptionsDialog(title, f.watermark, f.pdfPassword && action != PdfAction.PRINT, onDismiss = { pdfAction = null }, onConfirm = { opts ->
            handlePdfOptions(action, saveLauncher, doc, state, pdfActionState, pdfOptsState, ctx, act, opts)
        })
    }

    // Blank names are ignored; the dialog closes in both cases.
    if (rename) TextInputDialog("নাম পরিবর্তন", doc.name, "ডকুমেন্টের নাম", onDismiss = { rename = false }, onConfirm = { n -> rename = false; if (n.isNotBlank()) DocRepository.save(doc.copy(name = n)).let { state.changed() } })
    if (moveFolder) {
        // The entered text is saved as the folder unchanged, so an empty entry means no folder, as
        // the hint says.
        TextInputDialog("ফোল্ডারে রাখুন", doc.folder, "ফোল্ডারের নাম (খালি = কোনো ফোল্ডার নয়)", suggestions = DocRepository.folders, onDismiss = { moveFolder = false }, onConfirm = { n -> moveFolder = false; DocRepository.save(doc.copy(folder = n)); state.changed() })
    }
    if (extract) {
        // The field starts with the full range, for example "1-5" for a five-page document; an
        // invalid spec gives an empty selection and only a toast.
        TextInputDialog("পেজ আলাদা করুন", "1-${doc.pages.size}", "কোন পেজগুলো? যেমন 2-4 বা 1,3,5", onDismiss = { extract = false }, onConfirm = { spec ->
            extract = false
            val sel = parsePages(spec, doc.pages.size)
            if (sel.isEmpty()) toast(ctx, "সঠিক পেজ নম্বর দিন")
            else state.run("নতুন ডকুমেন্ট তৈরি হচ্ছে…") { SplitDocAction(state, ctx, sel, doc, spec).run() }
        })
    }
    // Deleting, notifying and popping happen in that order on confirm.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("ডকুমেন্ট মুছে ফেলুন?") },
            text = { Text("“${doc.name}” মুছে যাবে, ব্যাকআপ থেকেও।") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; DocRepository.delete(doc.id); state.changed(); state.pop() }) { Text("মুছে ফেলুন") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("বাতিল") } },
        )
    }
}

/** Delivers the PDF with the options the dialog chose: clearing [pdfAction] closes the dialog, [pdfOpts] keeps them for the save picker. */
fun handlePdfOptions(
    action: PdfAction, launcher: ManagedActivityResultLauncher<String, Uri?>, doc: ScanDoc, state: AppState,
    pdfAction: MutableState<PdfAction?>, pdfOpts: MutableState<PdfOptions?>, context: Context, activity: Activity, options: PdfOptions,
) {
    // Clearing the action first closes the options dialog before any work starts.
    pdfAction.value = null
    when (action) {
        PdfAction.SHARE -> state.run("PDF তৈরি হচ্ছে…", DocScreenShare(state, doc, options, context))
        // Options must be stored before launching, since the picker callback reads them from
        // pdfOpts.
        PdfAction.SAVE -> { pdfOpts.value = options; launcher.launch("${PdfTools.safeFileName(doc.name)}.pdf") }
        PdfAction.PRINT -> state.run("প্রস্তুত হচ্ছে…", DocScreenPrint(state, doc, options, activity))
    }
}

@Composable
fun BarAction(icon: Painter, label: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Column(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Turns a one-based spec into zero-based indices; for "3-1, 5, x, 9" with count 5, "3-1" gives
 * 0,1,2, "5" gives 4, "x" is skipped and "9" becomes 8, which is then dropped, giving [0, 1, 2,
 * 4].
 */
fun parsePages(spec: String, count: Int): List<Int> {
    val out = mutableListOf<Int>()
    spec.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
        val nums = part.split("-").map { it.trim().toIntOrNull() }
        if (nums.size == 1 && nums[0] != null) out.add(nums[0]!! - 1)
        else if (nums.size == 2 && nums[0] != null && nums[1] != null) {
            // Reversed ranges are ordered, so "4-2" yields the same pages as "2-4".
            val a = minOf(nums[0]!!, nums[1]!!); val b = maxOf(nums[0]!!, nums[1]!!)
            for (i in a..b) out.add(i - 1)
        }
    }
    // Out-of-range indices are dropped only after expansion, and distinct keeps first-seen order,
    // so "3,1,3" gives [2, 0]; an empty or all-invalid spec gives an empty list.
    return out.filter { it in 0 until count }.distinct()
}
