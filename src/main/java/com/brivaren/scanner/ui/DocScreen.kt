package com.brivaren.scanner.ui

import android.app.Activity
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
    // The file name comes from the document name, so two documents with the same safe name
    // overwrite each other's output in the export dir.
    val out = File(exportDir(state.ctx), PdfTools.safeFileName(doc.name) + ".pdf")
    // Any footer in the passed options is replaced by the configured watermark, so every export
    // carries the same footer.
    PdfTools.buildPdf(doc.pages.map { DocRepository.pageFile(doc, it) }, out, opts.copy(footer = state.config.footerWatermark))
    out
}

@Composable
fun DocScreen(state: AppState, docId: String) {
    val ctx = state.ctx
    val act = LocalContext.current as Activity
    val docs by DocRepository.docs.collectAsState()
    // When the document is no longer in the list (deleted here or elsewhere), leave the screen
    // once and return before any state below is created, since the rest needs a non-null doc.
    val doc = docs.firstOrNull { it.id == docId } ?: run { LaunchedEffect(docId) { state.pop() }; return }
    val f = state.config.features

    var menu by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    var moveFolder by remember { mutableStateOf(false) }
    var extract by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var pdfOpts by remember { mutableStateOf<PdfOptions?>(null) }
    var pdfAction by remember { mutableStateOf<PdfAction?>(null) }

    // The options chosen in the dialog are held in pdfOpts because the file picker result arrives
    // later in a separate callback; a cancelled picker gives a null uri and nothing is built.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val opts = pdfOpts
        if (uri != null && opts != null) state.run("PDF তৈরি হচ্ছে…") { savePdfTask(state, doc, opts, ctx, uri) }
    }
    val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) state.run("ছবি সেভ হচ্ছে…") { saveImagesTask(ctx, doc, uri) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(doc.name.ifBlank { "ডকুমেন্ট" }, maxLines = 1) },
                navigationIcon = { IconButton(onClick = { state.pop() }) { Icon(Lucide.ArrowLeft, null) } },
                actions = {
                    IconButton(onClick = { menu = true }) { Icon(Lucide.MoreVertical, "মেনু") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("ছবি আলাদা করে সেভ") }, leadingIcon = { Icon(Lucide.Image, null, Modifier.size(20.dp)) }, onClick = { menu = false; treeLauncher.launch(null) })
                        DropdownMenuItem(text = { Text("নাম পরিবর্তন") }, leadingIcon = { Icon(Lucide.PenLine, null, Modifier.size(20.dp)) }, onClick = { menu = false; rename = true })
                        DropdownMenuItem(text = { Text("ফোল্ডারে রাখুন") }, leadingIcon = { Icon(Lucide.Folder, null, Modifier.size(20.dp)) }, onClick = { menu = false; moveFolder = true })
                        DropdownMenuItem(text = { Text("পেজ আলাদা করুন") }, leadingIcon = { Icon(Lucide.Scissors, null, Modifier.size(20.dp)) }, onClick = { menu = false; extract = true })
                        DropdownMenuItem(text = { Text("মুছে ফেলুন") }, leadingIcon = { Icon(Lucide.Trash2, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error) }, onClick = { menu = false; confirmDelete = true })
                    }
                },
            )
        },
        bottomBar = {
            BottomAppBar(tonalElevation = 4.dp) {
                // scanAppend tells the camera screen which document new pages are added to.
                BarAction(rememberVectorPainter(Lucide.Plus), "পেজ যোগ") { state.scanAppend = doc.id; state.nav("camera") }
                if (f.share) BarAction(rememberVectorPainter(Lucide.Share2), "শেয়ার") { pdfAction = PdfAction.SHARE }
                if (f.save) BarAction(rememberVectorPainter(Lucide.Save), "সেভ") { pdfAction = PdfAction.SAVE }
                if (f.print) BarAction(rememberVectorPainter(Lucide.Printer), "প্রিন্ট") { pdfAction = PdfAction.PRINT }
            }
        },
    ) { pad ->
        val pages = doc.pages
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(pad),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying items by page file lets the grid keep item state stable when pages are
            // reordered or removed.
            itemsIndexed(pages, key = { _, p -> p.file }) { idx, _ ->
                pageItem(pages, state, doc, idx)
            }
        }
    }

    pdfAction?.let { act0 ->
        val title = when (act0) { PdfAction.SHARE -> "PDF শেয়ার"; PdfAction.SAVE -> "PDF সেভ"; PdfAction.PRINT -> "প্রিন্ট" }
        // Password protection is never offered for printing, even when the feature is enabled.
        PdfOptionsDialog(title, f.watermark, f.pdfPassword && act0 != PdfAction.PRINT, onDismiss = { pdfAction = null }, onConfirm = { opts ->
            pdfAction = null
            when (act0) {
                PdfAction.SHARE -> state.run("PDF তৈরি হচ্ছে…") { shareTask(state, doc, opts, ctx) }
                // Save only stores the options and opens the system picker with a suggested name;
                // the PDF itself is written when the picker returns.
                PdfAction.SAVE -> { pdfOpts = opts; saveLauncher.launch("${PdfTools.safeFileName(doc.name)}.pdf") }
                PdfAction.PRINT -> state.run("প্রস্তুত হচ্ছে…") { printTask(state, doc, opts, act) }
            }
        })
    }

    // A blank name is ignored and the old name kept.
    if (rename) TextInputDialog("নাম পরিবর্তন", doc.name, "ডকুমেন্টের নাম", onDismiss = { rename = false }, onConfirm = { n -> rename = false; if (n.isNotBlank()) DocRepository.save(doc.copy(name = n)).let { state.changed() } })
    if (moveFolder) {
        // An empty folder name is stored as is, which the hint text treats as no folder.
        TextInputDialog("ফোল্ডারে রাখুন", doc.folder, "ফোল্ডারের নাম (খালি = কোনো ফোল্ডার নয়)", suggestions = DocRepository.folders, onDismiss = { moveFolder = false }, onConfirm = { n -> moveFolder = false; DocRepository.save(doc.copy(folder = n)); state.changed() })
    }
    if (extract) {
        // The field starts with the full range, so confirming without edits copies every page.
        TextInputDialog("পেজ আলাদা করুন", "1-${doc.pages.size}", "কোন পেজগুলো? যেমন 2-4 বা 1,3,5", onDismiss = { extract = false }, onConfirm = { spec ->
            extract = false
            val sel = parsePages(spec, doc.pages.size)
            if (sel.isEmpty()) toast(ctx, "সঠিক পেজ নম্বর দিন")
            else state.run("নতুন ডকুমেন্ট তৈরি হচ্ছে…") { newDocTask(state, ctx, sel, doc, spec) }
        })
    }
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

@Composable
fun BarAction(icon: Painter, label: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 11.sp, maxLines = 1)
    }
}

fun parsePages(spec: String, count: Int): List<Int> {
    val out = mutableListOf<Int>()
    spec.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
        val nums = part.split("-").map { it.trim().toIntOrNull() }
        if (nums.size == 1 && nums[0] != null) out.add(nums[0]!! - 1)
        else if (nums.size == 2 && nums[0] != null && nums[1] != null) {
            // Reversed ranges are accepted; "5-3" yields 5,4,3 in that descending order rather
            // than being rejected.
            val a = minOf(nums[0]!!, nums[1]!!); val b = maxOf(nums[0]!!, nums[1]!!)
            for (i in a..b) out.add(i - 1)
        }
    }
    // Page numbers are 1-based in the spec and 0-based in the result; anything outside the
    // document is dropped, and repeats keep their first position. Example with count 5: "4-2, 9,
    // 3" gives 3,2,1 from the range, 9 is discarded, the second 3 is removed, so the result is
    // [3,2,1].
    return out.filter { it in 0 until count }.distinct()
}
