/*
 * Three Compose screens plus two helpers. OcrScreen runs text recognition over a document's pages
 * once per docId and keeps each result in a copy of that page. If any page changed, it saves the
 * document and reports it, then shows the joined text for editing, copying or sharing.
 * SettingsScreen keeps the account, sync message and dialog flags in remembered MutableState
 * objects and hands the objects themselves to the sign-in callback, the card builders, doSync and
 * the sign-out dialog, so any of them can change what the screen shows. InboxScreen reloads
 * notifications each time a counter changes and lists them as expandable cards.
 */
package com.brivaren.scanner.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.ocr.OcrTool
import com.brivaren.scanner.sync.GoogleAuth
import com.brivaren.scanner.sync.Notifier
import com.brivaren.scanner.sync.SyncManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ───────── OCR ───────── */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OcrScreen(state: AppState, docId: String) {
    val ctx = state.ctx
    var text by remember { mutableStateOf("") }
    // While progress is non-null the screen shows a spinner with this message; setting it to null
    // swaps in the editable text field.
    var progress by remember { mutableStateOf<String?>("প্রস্তুত হচ্ছে…") }

    // Keyed on docId, so the effect restarts, cancelling the old run, only when the document
    // changes, not on every recomposition.
    LaunchedEffect(docId) {
        // A missing document pops the screen and ends the effect, so text and progress are never
        // set.
        var doc = DocRepository.get(docId) ?: run { state.pop(); return@LaunchedEffect }
        try {
            var changed = false
            for (i in doc.pages.indices) {
                // Only pages with blank OCR text are recognized, so reopening reuses stored text.
                // Example: with 3 pages where only page 2 is blank, one page is read and the
                // progress shows 2/3.
                if (doc.pages[i].ocr.isBlank()) {
                    progress = "পেজ ${i + 1}/${doc.pages.size} পড়া হচ্ছে…"
                    val f = DocRepository.pageFile(doc, doc.pages[i])
                    val t = OcrTool.recognize(ctx, f)
                    val newPages = doc.pages.toMutableList()
                    // A blank result is stored as a single space so the page is not blank next
                    // time and is not read again; the trim at display turns it back into empty
                    // text.
                    newPages[i] = newPages[i].copy(ocr = t.ifBlank { " " })
                    // doc is replaced by a copy holding the new page list, so later loop steps and
                    // the save see every result so far.
                    doc = doc.copy(pages = newPages)
                    changed = true
                }
            }
            if (changed) {
                // The save runs on the IO dispatcher and only when at least one page was
                // recognized in this run.
                withContext(Dispatchers.IO) { saveOcrPages(doc) }
                state.changed()
                // count is the document's total page count, not the number of pages read just now.
                state.event("ocr", count = doc.pages.size)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so leaving the screen or changing docId stops the work
            // without a toast. If recognition throws, pages read before it still appear in the
            // text, but saveOcrPages is not reached.
            if (e is CancellationException) throw e
            ctx.toast("OCR সমস্যা: ${e.message}. প্রথমবার ইন্টারনেট চালু রেখে চেষ্টা করুন (মডেল ডাউনলোড হয়)।")
        }
        // সব পেজের টেক্সট এক করে দেখাই
        text = doc.pages.mapIndexed { i, p -> if (doc.pages.size > 1) "--- পেজ ${i + 1} ---\n${p.ocr.trim()}" else p.ocr.trim() }.joinToString("\n\n")
        // This runs after a caught failure too, because the catch does not return.
        progress = null
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("টেক্সট থেকে OCR") },
            navigationIcon = { IconButton(onClick = { state.pop() }) { Icon(Icons.Default.ArrowBack, "পেছনে") } },
            actions = {
                TextButton(onClick = { copyText(ctx, text) }) { Text("কপি") }
                TextButton(onClick = { shareText(ctx, text) }) { Text("শেয়ার") }
            })
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp)) {
            if (progress != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The delegated property cannot be smart-cast after the null check, so the
                    // non-null assertion is needed.
                    CircularProgressIndicator(Modifier.padding(end = 12.dp)); Text(progress!!)
                }
            } else {
                Text("ইংরেজি লেখা সবচেয়ে ভালো আসে। প্রয়োজনে নিচে সংশোধন করে কপি করুন।",
                    color = Color.Gray, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Edits change only the local text; the top-bar copy and share actions use this
                // edited text, and nothing writes it back to the document.
                OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/** ───────── Settings ───────── */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(state: AppState) {
    val ctx = state.ctx
    val config = state.config
    // Email of the signed-in Google account, or null when there is none. It is kept as a
    // MutableState object so helpers given the object can update the screen.
    val accountState = remember { mutableStateOf(GoogleAuth.account(ctx)?.email) }
    var account by accountState
    // Collected as state so the screen recomposes when a sync starts or finishes.
    val syncRunning = SyncManager.running.collectAsState()
    val syncMsgState = remember { mutableStateOf(Prefs.getString(ctx, "last_sync_msg")) }
    var syncMsg by syncMsgState
    val askSignOutState = remember { mutableStateOf(false) }
    var askSignOut by askSignOutState
    val checking = remember { mutableStateOf(false) }
    // Result of the Google sign-in activity; only ApiException is caught here.
    val signIn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        try {
            val a = GoogleSignIn
                .getSignedInAccountFromIntent(res.data).getResult(ApiException::class.java)
            // On success the email is stored under sync_account, as an empty string if it is null,
            // and a sync starts at once.
            account = a.email; Prefs.putString(ctx, "sync_account", a.email ?: ""); doSync(state, ctx, syncMsgState)
        } catch (e: ApiException) {
            // Status codes 10, 12501 and 7 get their own messages; any other code is shown with
            // its number.
            val m = when (e.statusCode) {
                10 -> "Google লগইন সেটআপ সম্পূর্ণ হয়নি (Google Cloud-এ SHA-1 ও প্যাকেজ নাম যোগ করুন)। কোড 10"
                12501 -> "লগইন বাতিল করা হয়েছে"; 7 -> "ইন্টারনেট সংযোগ নেই"
                else -> "লগইন ব্যর্থ (কোড ${e.statusCode})"
            }
            ctx.toast(m)
        }
    }
    // One value built from the shared state objects fills both of the first two cards, through
    // invoke() and through Content(this).
    val cards = SettingsCardContent(config, signIn, ctx, accountState, syncRunning, syncMsgState, state, askSignOutState, checking)
    Scaffold(topBar = { TopAppBar(title = { Text("সেটিংস") },
        navigationIcon = { SettingsBackAction(state)() }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(12.dp)) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) { with(cards) { invoke() } }
            Spacer(Modifier.height(12.dp))
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) { cards.Content(this) }
            Spacer(Modifier.height(12.dp))

            // ডেটা
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text("ডেটা", fontWeight = FontWeight.Bold)
                    // Remembered inside this card, so the confirmation flag belongs to this
                    // section only.
                    var confirmDel by remember { mutableStateOf(false) }
                    SettingRow(Icons.Default.DeleteForever, "সব স্ক্যান মুছে ফেলুন") { confirmDel = true }
                    // Local scans are deleted only from the dialog's confirm button; dismissing or
                    // cancelling just clears the flag.
                    if (confirmDel) AlertDialog(onDismissRequest = { confirmDel = false },
                        title = { Text("সব স্ক্যান মুছবেন?") }, text = { Text("এই ডিভাইসের সব স্ক্যান মুছে যাবে। Drive-এর ব্যাকআপ থেকে আবার আনা যাবে।") },
                        confirmButton = { TextButton(onClick = { DocRepository.deleteAllLocal(); confirmDel = false; ctx.toast("সব স্ক্যান মুছে ফেলা হয়েছে") }) { Text("মুছুন", color = Color.Red) } },
                        dismissButton = { TextButton(onClick = { confirmDel = false }) { Text("বাতিল") } })
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Digital Scanner  •  ভার্সন 1.0.0 (1)", color = Color.Gray, fontSize = 12.sp)
            // Only the first 8 characters are shown; tapping the text copies the full device id.
            Text("ডিভাইস আইডি: ${Prefs.deviceId(ctx).take(8)}", color = Color.Gray, fontSize = 12.sp,
                modifier = Modifier.clickable { copyText(ctx, Prefs.deviceId(ctx)) })
        }
    }
    // সাইন আউট: শুধু অ্যাকাউন্ট সরানো, অথবা এই ডিভাইসের স্ক্যানও মুছে ফেলা
    if (askSignOut) AlertDialog(onDismissRequest = { askSignOut = false },
        confirmButton = { SignOutButton(ctx, askSignOutState, accountState, syncMsgState).Content() },
        dismissButton = { TextButton(onClick = {
            askSignOut = false; GoogleAuth.client(ctx).signOut(); DocRepository.deleteAllLocal()
            Prefs.putString(ctx, "sync_account", ""); Prefs.putString(ctx, "last_sync_msg", ""); account = null; syncMsg = ""
        }) { Text("সাইন আউট ও স্ক্যান মুছুন") } },
        title = { Text("সাইন আউট করবেন?") },
        text = { Text("এই ডিভাইসের স্ক্যানগুলো রাখবেন নাকি মুছে ফেলবেন?") })
}

/**
 * The whole row is the click target. The icon has no content description because the title text
 * labels the row.
 */
@Composable internal fun SettingRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(14.dp)); Text(title)
    }
}

/**
 * Launched in state.scope rather than a composition scope, so the sync keeps running after this
 * screen leaves. The returned Job is not used by the callers here. The message first shows
 * progress, then whatever SyncManager.sync returns.
 */
fun doSync(state: AppState, ctx: Context, syncMsg: MutableState<String>) = state.scope.launch {
    syncMsg.value = "সিংক চলছে…"
    syncMsg.value = SyncManager.sync(ctx)
}

/** ───────── Inbox (Notifications) ───────── */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(state: AppState) {
    val ctx = state.ctx
    // The first list is read straight from Notifier.inbox, so stored items show before the pull
    // finishes.
    var items by remember { mutableStateOf(Notifier.inbox(ctx)) }
    val tick = remember { mutableIntStateOf(0) }
    // Runs on first composition and again each time the refresh button bumps tick. It pulls new
    // notifications, then re-reads the inbox into items.
    LaunchedEffect(tick.intValue) { Notifier.pull(ctx); items = Notifier.inbox(ctx) }
    Scaffold(topBar = {
        TopAppBar(title = { Text("নোটিফিকেশন ইনবক্স") },
            navigationIcon = { IconButton(onClick = { state.pop() }) { Icon(Icons.Default.ArrowBack, "পেছনে") } },
            actions = {
                IconButton(onClick = { tick.intValue++ }) { Icon(Icons.Default.Refresh, "রিফ্রেশ") }
            })
    }) { pad ->
        if (items.isEmpty()) Column(Modifier.fillMaxSize().padding(pad), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(80.dp)); Text("কোনো নোটিফিকেশন নেই", color = Color.Gray)
        } else LazyColumn(Modifier.fillMaxSize().padding(pad)) { items(items, key = { it.id }) { n ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                // Because items are keyed by id, each card's expanded flag stays with its
                // notification when the list changes order.
                var open by remember { mutableStateOf(false) }
                // Unread notifications get the SoftGreen background and read ones get white.
                Card(colors = CardDefaults.cardColors(containerColor = if (n.read) Color.White else SoftGreen), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().clickable { open = !open }.padding(12.dp)) {
                        Text(if (n.title.isBlank()) "বার্তা" else n.title, fontWeight = FontWeight.Bold)
                        // Collapsed, the body shows at most 2 lines with an ellipsis; expanded, it
                        // shows every line.
                        Text(n.body, color = Color.Gray, fontSize = 12.sp,
                            maxLines = if (open) Int.MAX_VALUE else 2,
                            overflow = if (open) TextOverflow.Visible else TextOverflow.Ellipsis)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // deepLink takes priority over url; the button appears only when one
                            // of them is non-null, labelled with ctaText or a default.
                            val url = n.deepLink ?: n.url
                            if (url != null) OutlinedButton(onClick = { openUrl(ctx, url) }) { Text(n.ctaText ?: "লিংক খুলুন") }
                            Spacer(Modifier.weight(1f))
                            Text(formatDate(n.ts), color = Color.Gray, fontSize = 10.sp)
                        }
                    }
                }
            }
        } }
    }
}
