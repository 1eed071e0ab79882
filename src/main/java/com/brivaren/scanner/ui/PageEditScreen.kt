/*
 * Builds the dark page editor for one document and its dialogs for deleting a page, picking a
 * signature and making a text stamp. PageEditScreen reads the document list from DocRepository,
 * keeps the current page index and the dialog flags as remembered state, and hands them to
 * PageEditContent so that the body can change them. Edits such as mirroring and deleting go
 * through AppState.run and then AppState.changed, while crop, OCR, signing and stamping push new
 * screens that get the document id and the page index.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Title
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.image.Filter
import com.brivaren.scanner.image.ImageTools
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The dark full-screen page editor: page navigation, top bar with delete, and the page edit actions. */

/** Runs [block] on the IO dispatcher with the busy overlay showing [label], then notifies the state of the change. */
fun editPage(state: AppState, label: String, block: () -> Unit) = state.run(label) {
    withContext(Dispatchers.IO) { block() }
    state.changed()
}

/**
 * mkdirs is called on every lookup so the folder exists before anyone lists or writes to it; its
 * result is ignored.
 */
fun signatureDir(state: AppState): File = File(state.ctx.filesDir, "signatures").apply { mkdirs() }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageEditScreen(state: AppState, docId: String, initialPage: Int) {
    val ctx = state.ctx
    val docs by DocRepository.docs.collectAsState()
    // The document is looked up again on every emission of the list, so edits made elsewhere show
    // up here without any extra refresh.
    val doc = docs.firstOrNull { it.id == docId } ?: run {
        // If the document disappeared, leave this screen.
        LaunchedEffect(docId) { state.pop() }
        return
    }
    // This check must come before the index is set up, because coerceIn(0, lastIndex) with an
    // empty list would have a range of 0..-1.
    if (doc.pages.isEmpty()) { LaunchedEffect(docId) { state.pop() }; return }

    // The index is remembered once and then kept in range; for example, an initialPage of 7 on a
    // 3-page document starts at 2.
    val indexState = remember { mutableStateOf(initialPage.coerceIn(0, doc.pages.lastIndex)) }
    var index by indexState
    // Clamps the index when the page count drops while the screen is showing: with index 4 and
    // pages cut to 3, it becomes 2.
    if (index > doc.pages.lastIndex) index = doc.pages.lastIndex
    val page = doc.pages[index]
    val features = state.config.features

    // The two dialog flags are held as MutableState objects rather than only as delegates, so
    // PageEditContent can set them and this screen can react by showing the matching dialog.
    val pickSignatureState = remember { mutableStateOf(false) }
    var showSignaturePicker by pickSignatureState
    val textStampState = remember { mutableStateOf(false) }
    var showTextStamp by textStampState
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = Color(0xFF2B2B2B),
        topBar = {
            TopAppBar(
                title = { Text("${index + 1} / ${doc.pages.size}", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { state.pop() }) { Text("আপন", color = Color.White, style = MaterialTheme.typography.labelLarge) }
                },
                actions = {
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1C1C1C), titleContentColor = Color.White, navigationIconContentColor = Color.White, actionIconContentColor = Color.White),
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF262B34)).padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index is copied into i before the background block starts, so the mirror
                // applies to the page that was shown at tap time even if the user swipes during
                // the work.
                DarkAction(rememberVectorPainter(Icons.Default.Flip), "মিরর") { val i = index; editPage(state, "মিরর করা হচ্ছে…") { PageOps.mirror(doc, i) } }
                DarkAction(rememberVectorPainter(Icons.Default.Crop), "ক্রপ") { state.push(Screen.Crop(doc.id, index)) }
                // The OCR action is present only when the config feature flag is on; OCR opens on
                // the whole document, not on a single page.
                if (features.ocr) DarkAction(rememberVectorPainter(Icons.Default.TextFields), "OCR") { state.push(Screen.Ocr(doc.id)) }
            }
        },
        content = { pad -> PageEditContent(doc, page, indexState, state, features, pickSignatureState, textStampState).invoke(pad) },
    )

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("পৃষ্ঠা মুছে ফেলবেন?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    val i = index
                    state.run("মুছে ফেলা হচ্ছে…") {
                        // A null result pops the screen; otherwise the index is clamped to the
                        // pages that remain, so deleting page 4 of 4 at index 3 leaves index 2.
                        val left = withContext(Dispatchers.IO) { PageOps.delete(doc, i) }
                        if (left == null) state.pop() else { if (index > left.pages.lastIndex) index = left.pages.lastIndex }
                        state.changed()
                    }
                }) { Text("মুছে ফেলুন") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("বাতিল") } },
        )
    }

    // Choosing an existing signature opens the stamp screen with that file's path, and "new" opens
    // the signing pad for the same page.
    if (showSignaturePicker) {
        SignaturePicker(
            state = state,
            onDismiss = { showSignaturePicker = false },
            onPick = { path ->
                showSignaturePicker = false
                state.push(Screen.Stamp(doc.id, index, path))
            },
            onNew = { showSignaturePicker = false; state.push(Screen.SignPad(doc.id, index)) },
        )
    }

    // The text is turned into a bitmap and saved as a PNG in the cache folder before the stamp
    // screen is pushed, because the Stamp screen takes a file path; the millisecond timestamp
    // gives each stamp its own file name.
    if (showTextStamp) {
        TextStampDialog(
            onDismiss = { showTextStamp = false },
            onConfirm = { text, colorArgb ->
                showTextStamp = false
                val bmp = ImageTools.textToBitmap(text, colorArgb)
                val file = File(ctx.cacheDir, "stamp_${System.currentTimeMillis()}.png")
                ImageTools.savePng(bmp, file)
                state.push(Screen.Stamp(doc.id, index, file.absolutePath))
            },
        )
    }
}

/**
 * A 44 dp circle with a partly see-through black fill; forward picks the right arrow, and the
 * default shows the left one.
 */
@Composable
internal fun RoundBtn(modifier: Modifier = Modifier, forward: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = modifier.size(44.dp).background(Color(0x99000000), CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (forward) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null, tint = Color.White)
    }
}

/**
 * An icon above an 11 sp label; the icon has no content description, so the label text is what
 * names the action.
 */
@Composable
internal fun DarkAction(icon: Painter, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = Color.White)
        Text(label, color = Color.White, fontSize = 11.sp)
    }
}

@Composable
fun SignaturePicker(
    state: AppState,
    onDismiss: () -> Unit,
    onNew: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The list is read from disk only when the dialog enters composition, newest first, and falls
    // back to empty when listFiles returns null.
    val sigs = remember {
        mutableStateOf<List<File>>(
            signatureDir(state).listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("স্বাক্ষর বসান") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The empty-state message sits above a row with no items; the "new" button stays
                // available either way.
                if (sigs.value.isEmpty()) Text("কোনো সেভ করা সিগনেচার নেই। নতুন সিগনেচার তৈরি করুন।")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by absolute path keeps each item tied to its file when the list
                    // changes; the state object itself is passed in so that an item can replace
                    // the list.
                    items(sigs.value.size, key = { sigs.value[it].absolutePath }) { i ->
                        SignaturePickerItem(sigs.value, { onPick(it.absolutePath) }, sigs).invoke(this, i)
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onNew) { Text("নতুন স্বাক্ষর") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল") } },
    )
}

@Composable
fun TextStampDialog(onDismiss: () -> Unit, onConfirm: (String, Int) -> Unit) {
    var text by remember { mutableStateOf("") }
    // Four fixed ink colors are offered, and the first one, black, is selected when the dialog
    // opens.
    val colors = listOf(Color.Black, Color(0xFF1546C2), Color(0xFFC62828), Color(0xFF0F7A63))
    var selected by remember { mutableStateOf(colors[0]) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("টেক্সট স্ট্যাম্প") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("টেক্সট") })
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    colors.forEach { c ->
                        Box(modifier = Modifier.size(34.dp).background(c, CircleShape)
                            .border(if (c == selected) 3.dp else 0.dp, Color(0xFFE8A317), CircleShape)
                            .clickable { selected = c })
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(text.trim(), selected.toArgb()) }, enabled = text.isNotBlank()) { Text("ঠিক আছে") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল") } },
    )
}

@Composable
fun FilterLabel(f: Filter) = Text(
    when (f) {
        Filter.ORIGINAL -> "আসল"
        Filter.ENHANCE -> "উজ্জ্বল"
        Filter.GRAY -> "ধূসর"
        Filter.BW -> "সাদা-কালো"
    }
)
