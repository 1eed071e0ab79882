/*
 * Small composables that the Home screen puts together: the top bar in its normal, search and
 * selection forms, plus the notice card, tool tiles, folder chips, document rows and dialog texts.
 * They hold no state. The caller owns the selected document ids, search flag, query and folder,
 * and gets changes back through callbacks, while navigation goes through AppState. Selection mode
 * simply means the selected list is non-empty.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivaren.scanner.R
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.data.ScanDoc
import com.brivaren.scanner.remote.Notice
import com.brivaren.scanner.remote.RemoteConfig
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

// The small pieces of the Home screen.

@Composable
internal fun SelectionTitle(selected: SnapshotStateList<String>) = Text("${selected.size}টি নির্বাচিত")

/**
 * Clearing the list ends selection mode, since rows show checkboxes only while it is non-empty.
 */
@Composable
internal fun SelectionNavIcon(selected: SnapshotStateList<String>) =
    IconButton(onClick = { selected.clear() }) { Icon(Icons.Default.Close, "বাতিল") }

/**
 * The deletion itself is left to the caller, which gets true through onDelete; the button is
 * disabled while nothing is selected.
 */
@Composable
internal fun SelectionActions(selected: SnapshotStateList<String>, state: AppState, ctx: Context, onDelete: (Boolean) -> Unit) =
    IconButton(onClick = { onDelete(true) }, enabled = selected.isNotEmpty()) { Icon(Icons.Default.Delete, "মুছুন") }

/** The app name with a search button, or the search box while searching. */
@Composable
internal fun SearchField(searching: Boolean, query: String, onSearching: (Boolean) -> Unit, onQuery: (String) -> Unit) {
    // Outside search mode only the title and the search button compose, and the return keeps the
    // text field out.
    if (!searching) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the search button to the end of the row.
            Text("Digital Scanner", Modifier.weight(1f))
            IconButton(onClick = { onSearching(true) }) { Icon(Icons.Default.Search, "খুঁজুন") }
        }
        return
    }
    // The close icon clears the query as well as leaving search mode, so the next search starts
    // from an empty box.
    TextField(
        value = query, onValueChange = onQuery, singleLine = true, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("নাম বা লেখা খুঁজুন…") },
        trailingIcon = { IconButton(onClick = { onQuery(""); onSearching(false) }) { Icon(Icons.Default.Close, "বন্ধ") } },
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
    )
}

/** Inbox and Settings, hidden while the search box takes the bar. */
@Composable
internal fun TopBarActions(state: AppState, searching: Boolean, query: String) {
    if (searching) return
    // Both buttons push their screen onto AppState's stack, above Home.
    IconButton(onClick = { state.push(Screen.Inbox) }) { Icon(Icons.Default.Notifications, "নোটিফিকেশন") }
    IconButton(onClick = { state.push(Screen.Settings) }) { Icon(Icons.Default.Settings, "সেটিংস") }
}

@Composable
internal fun ScanFabIcon() = Icon(Icons.Default.DocumentScanner, null)

@Composable
internal fun ScanFabLabel() = Text("স্ক্যান করুন")

/** The config's notice; closing it remembers its id so it stays hidden. */
@Composable
internal fun NoticeItem(ctx: Context, n: Notice, hidden: String, onHide: (String) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(12.dp), colors = CardDefaults.cardColors(containerColor = SoftGreen)) {
        Row(Modifier.padding(start = 14.dp, top = 6.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).padding(top = 8.dp)) {
                // The title, message and link button each appear only when non-blank, and the link
                // label falls back to a default text.
                if (n.title.isNotBlank()) Text(n.title, fontWeight = FontWeight.Bold)
                if (n.message.isNotBlank()) Text(n.message, fontSize = 14.sp)
                if (n.link.isNotBlank()) TextButton(onClick = { openUrl(ctx, n.link) }) { Text(n.linkText.ifBlank { "বিস্তারিত" }) }
            }
            // Only one dismissed id is kept under dismissed_notice, so dismissing another notice
            // replaces it; onHide updates the caller at once, because Prefs is not Compose state.
            IconButton(onClick = { Prefs.putString(ctx, "dismissed_notice", n.id); onHide(n.id) }) { Icon(Icons.Default.Close, "বন্ধ") }
        }
    }
}

/** The tool tiles: ID card, image import, PDF import and QR, each behind its feature flag. */
@Composable
internal fun HomeActions(
    state: AppState,
    config: RemoteConfig,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickPdf: ManagedActivityResultLauncher<Array<String>, Uri?>,
    ctx: Context,
    qrResult: String?,
    onQr: (String) -> Unit,
) {
    // A tile composes only while its switch in the config's features is true.
    val f = config.features
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Starts the scanner in ID card mode, through the callback AppRoot sets on AppState.
        if (f.idCard) ToolTile(R.drawable.ic_id_card, "আইডি কার্ড") { state.launchScanner(ScanMode.IdCard) }
        if (f.importImage) ToolTile(R.drawable.ic_image, "ছবি ইমপোর্ট") {
            // Opens the system photo picker limited to images; the chosen Uris go to the caller's
            // launcher callback.
            pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // This launcher takes MIME types and returns one Uri or null.
        if (f.importPdf) ToolTile(R.drawable.ic_pdf, "PDF ইমপোর্ট") { pickPdf.launch(arrayOf("application/pdf")) }
        if (f.qr) ToolTile(R.drawable.ic_qr, "QR স্ক্যান") {
            // Google's code scanner shows its own scanning UI; a code without raw text reaches
            // onQr as an empty string, and a failure becomes a toast with its message.
            GmsBarcodeScanning.getClient(ctx).startScan()
                .addOnSuccessListener { onQr(it.rawValue.orEmpty()) }
                .addOnFailureListener { toast(ctx, "QR পড়া যায়নি: ${it.message}") }
        }
    }
}

/** Folder chips; the first one shows every folder. */
@Composable
internal fun FolderRow(folders: List<String>, folder: String, onFolder: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The empty string stands for all folders, and any blank folder value selects this chip.
        FilterChip(selected = folder.isBlank(), onClick = { onFolder("") }, label = { Text("সব") })
        folders.forEach { f -> FilterChip(selected = folder == f, onClick = { onFolder(f) }, label = { Text(f) }) }
    }
}

/** A document row: first page, name, page count, date and folder; a checkbox while selecting. */
@Composable
internal fun DocCardContent(doc: ScanDoc, selected: SnapshotStateList<String>, isSel: Boolean) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A document without pages gets null as the model, which leaves only the grey background;
        // Crop fills the 52×68 dp thumbnail.
        AsyncImage(
            model = doc.pages.firstOrNull()?.let { DocRepository.pageFile(doc, it) }, contentDescription = null,
            modifier = Modifier.size(52.dp, 68.dp).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(doc.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The date shown is updatedAt, not createdAt.
            Text("${doc.pages.size} পেজ • ${formatDate(doc.updatedAt)}", color = Color.Gray, fontSize = 12.sp)
            if (doc.folder.isNotBlank()) Text(doc.folder, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
        // Every row shows a checkbox while anything is selected, and isSel tells whether this
        // document is one of them.
        if (selected.isNotEmpty()) Checkbox(checked = isSel, onCheckedChange = DocCheckedChange(selected, doc))
    }
}

/**
 * These are one-line composables, each showing a fixed string used as a dialog title or button
 * label.
 */
@Composable internal fun DeleteTitle() = Text("ডকুমেন্ট মুছে ফেলবেন?")
@Composable internal fun CancelLabel() = Text("বাতিল")
@Composable internal fun DeleteConfirmLabel() = Text("মুছে ফেলুন")
@Composable internal fun QrTitle() = Text("QR কোড")
@Composable internal fun OpenLinkLabel() = Text("লিংক খুলুন")
@Composable internal fun CopyLabel() = Text("কপি")
@Composable internal fun CloseLabel() = Text("বন্ধ")
