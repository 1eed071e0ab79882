/*
 * Renders the main document screen: the caller's document list is filtered by the chosen folder
 * and search text into `shown`, and that list feeds a lazy column along with a notice, the action
 * tiles and a folder row. The top bar has two modes, and which one shows depends only on whether
 * `selected` is empty. Image and PDF pickers pass the chosen URIs to `state.run` with the import
 * functions. Delete confirmation and QR results appear as dialogs driven by local flags.
 * `ToolTile` draws one fixed-width card holding an icon and a label.
 */
package com.brivaren.scanner.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.data.ScanDoc

/** Home screen: import/scan actions, search, folder filter and the document list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(state: AppState, docs: List<ScanDoc>) {
    val ctx = state.ctx
    val config = state.config

    // These values use `remember`, not `rememberSaveable`, so search, folder, selection and dialog
    // state are reset when the composable leaves the composition or the activity is recreated.
    var searching by remember { mutableStateOf(false) }
    // `query` and `confirmDelete` are also kept as `State` objects so helpers such as
    // `ResultCountHeader` and `HomeScreenDeleteButton` can read or clear them directly.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var folder by remember { mutableStateOf("") }
    val selected = remember { mutableStateListOf<String>() }
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    var qrResult by remember { mutableStateOf<String?>(null) }
    // Holds the id of the last dismissed notice. It is read from `Prefs` only once, because
    // `remember` caches the first value.
    var noticeHidden by remember { mutableStateOf(Prefs.getString(ctx, "dismissed_notice")) }

    // The picker accepts at most 50 items, and a cancelled pick returns an empty list, which is
    // skipped.
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50)) { uris ->
        if (uris.isNotEmpty()) state.run("ইমপোর্ট হচ্ছে…") { importImages(state, uris, ctx) }
    }
    // A cancelled pick returns null. The MIME filter is supplied when `pickPdf` is launched, not
    // here.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) state.run("PDF ইমপোর্ট হচ্ছে…") { importPdf(state, ctx, uri) }
    }

    // An empty folder or query puts no limit on that side, and matching ignores case. For example,
    // with folder "" and query "inv", a document named "Invoice" shows from any folder, and so
    // does one whose `allText` contains "INV".
    val shown = docs.filter { d ->
        (folder.isBlank() || d.folder == folder) &&
            (query.isBlank() || d.name.contains(query, true) || d.allText.contains(query, true))
    }

    Scaffold(
        topBar = {
            if (selected.isNotEmpty()) {
                // Selection mode: the delete action reports through the callback, which sets
                // `confirmDelete` and opens the dialog further below.
                TopAppBar(
                    title = { SelectionTitle(selected) },
                    navigationIcon = { SelectionNavIcon(selected) },
                    actions = { SelectionActions(selected, state, ctx) { confirmDelete = it } },
                )
            } else {
                TopAppBar(
                    title = { SearchField(searching, query, { searching = it }, { query = it }) },
                    actions = { TopBarActions(state, searching, query) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = Color.White, actionIconContentColor = Color.White),
                )
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { state.launchScanner(ScanMode.New) },
                containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White,
                icon = { ScanFabIcon() },
                text = { ScanFabLabel() },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(pad),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // The notice appears only while its id differs from the stored dismissed id. The
            // callback updates `noticeHidden`, so the item disappears on the next recomposition.
            config.notice?.let { n ->
                if (n.id != noticeHidden) {
                    item { NoticeItem(ctx, n, noticeHidden) { noticeHidden = it } }
                }
            }
            item {
                HomeActions(state, config, pickImages, pickPdf, ctx, qrResult) { qrResult = it }
            }
            // Folders come from `DocRepository`, not from `docs`, so a folder with no documents
            // still gets a chip. The row is omitted when there are none.
            val allFolders = DocRepository.folders
            if (allFolders.isNotEmpty()) {
                item { FolderRow(allFolders, folder) { folder = it } }
            }
            item {
                with(ResultCountHeader(shown, queryState)) { invoke() }
            }
            // The placeholder gets the unfiltered `docs`. Rows are keyed by document id, so they
            // keep their identity when filtering changes, and Compose rejects duplicate keys.
            if (shown.isEmpty()) item { with(EmptyDocsPlaceholder(docs)) { invoke() } }
            else items(shown.size, key = { i -> shown[i].id }) { i ->
                HomeScreenDocItemContent(shown, selected, state)(this, i)
            }
        }
    }

    // The message count is read from `selected.size` each time the dialog recomposes.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { DeleteTitle() },
            text = { Text("${selected.size}টি ডকুমেন্ট মুছে যাবে। Google Drive ব্যাকআপ থেকেও মুছে যাবে।") },
            confirmButton = { HomeScreenDeleteButton(state, selected, confirmDeleteState)() },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { CancelLabel() } },
        )
    }

    // Any non-null result opens the dialog, including an empty string, which is shown as a
    // fallback message instead.
    qrResult?.let { v ->
        AlertDialog(
            onDismissRequest = { qrResult = null },
            title = { QrTitle() },
            text = { Text(v.ifBlank { "কোনো লেখা পাওয়া যায়নি" }) },
            confirmButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // The prefix test also matches "https" links. Other text offers only the copy
                    // and close buttons.
                    if (v.startsWith("http")) TextButton(onClick = { openUrl(ctx, v) }) { OpenLinkLabel() }
                    TextButton(onClick = { copyText(ctx, v) }) { CopyLabel() }
                    TextButton(onClick = { qrResult = null }) { CloseLabel() }
                }
            },
        )
    }
}

@Composable
internal fun ToolTile(icon: Int, label: String, onClick: () -> Unit) {
    // The fixed 92dp width keeps all tiles the same size whatever their label length.
    Card(
        onClick = onClick,
        modifier = Modifier.width(92.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(42.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so the label text is what accessibility
                // services read.
                Icon(painterResource(icon), null, tint = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(6.dp))
            // Long labels are cut to one line, so they never grow the card taller than its
            // neighbours.
            Text(label, fontSize = 12.sp, maxLines = 1)
        }
    }
}
