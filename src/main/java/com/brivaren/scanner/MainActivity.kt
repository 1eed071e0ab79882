/*
 * Wires the app together: the activity sets up storage, the PDF loader and background work, then
 * hands everything to AppRoot. AppRoot keeps an AppState alive across recompositions, refreshes
 * the remote config on a timer and on every resume, and asks once for notification permission. It
 * connects the ML Kit document scanner: launchScanner records a ScanMode, and the result callback
 * reads it to create a document, build an ID card image or add pages. After that, a blocked,
 * maintenance or forced-update config stops rendering early; otherwise it shows the screen on top
 * of the AppState stack, plus an optional update dialog and a busy overlay.
 */
package com.brivaren.scanner

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.image.ImageTools
import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.sync.BackgroundWorker
import com.brivaren.scanner.sync.Notifier
import com.brivaren.scanner.ui.CropScreen
import com.brivaren.scanner.ui.AppState
import com.brivaren.scanner.ui.HomeScreen
import com.brivaren.scanner.ui.DocScreen
import com.brivaren.scanner.ui.PageEditScreen
import com.brivaren.scanner.ui.SignPadScreen
import com.brivaren.scanner.ui.StampScreen
import com.brivaren.scanner.ui.OcrScreen
import com.brivaren.scanner.ui.SettingsScreen
import com.brivaren.scanner.ui.InboxScreen
import com.brivaren.scanner.ui.UpdateDialog
import com.brivaren.scanner.ui.ScanMode
import com.brivaren.scanner.ui.Screen
import com.brivaren.scanner.ui.toast
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up before setContent because AppRoot collects DocRepository.docs and the scan
        // callback creates documents through the repository.
        DocRepository.init(this)
        PDFBoxResourceLoader.init(this)
        BackgroundWorker.schedule(this)
        setContent { MaterialTheme { AppRoot() } }
    }
}

/** সব দায়িত্ব এখানে — রিমোট কনফিগ চেক, স্ক্যান ফ্লো, স্ক্রিন-রাউটিং (ব্যাক-নেভ সহ)। */
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val activity = ctx as Activity
    val scope = rememberCoroutineScope()
    // remember keeps one AppState for the life of this composition, built with the application
    // context rather than the activity.
    val state = remember { AppState(activity.applicationContext, scope) }
    val config = state.config

    // ── রিমোট কনফিগ + নোটিফিকেশন-পুল ──
    LaunchedEffect(Unit) {
        // One refresh and notification pull happen at once, then the loop repeats them until the
        // composition leaves and the coroutine is cancelled during delay.
        refresh(ctx, state)
        Notifier.pull(ctx)
        while (true) {
            // refreshSec is read again on each pass, so a newly fetched interval applies to the
            // next wait; for example, 60 gives 60000 ms.
            delay(state.config.refreshSec * 1000L)
            refresh(ctx, state)
            Notifier.pull(ctx)
        }
    }
    // Every resume fetches the config again, but notifications are pulled only by the loop above.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { refresh(ctx, state) }
    }

    // ── নোটিফিকেশন পারমিশন (Android 13+) — আড়ার ১ বার ──
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        // The flag is stored before the request, so the prompt is shown at most once even if it is
        // denied; below Android 13 nothing happens and the flag stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Prefs.getBool(ctx, "asked_notif")) {
            Prefs.putBool(ctx, "asked_notif", true)
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // ── ML Kit ডকুমেন্ট স্ক্যানার ──
    val scanMode = remember { arrayOf<ScanMode>(ScanMode.New) }
    // scanMode is a remembered one-element array, so this callback can read the mode that
    // launchScanner wrote just before starting the scanner.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val result = GmsDocumentScanningResult.fromActivityResultIntent(res.data)
        val uris: List<Uri> = result?.pages?.map { it.imageUri } ?: emptyList()
        // A cancelled scan or a result with no pages returns without any work.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The mode is read before the coroutine starts, so a later scan launch cannot change how
        // this result is handled.
        val mode = scanMode[0]
        state.run("সেভ হচ্ছে…") {
            // Content URIs are copied to temp files on the IO dispatcher first, so every branch
            // below works with plain File objects.
            val files = withContext(Dispatchers.IO) { DocRepository.copyUrisToTemp(ctx, uris) }
            when (mode) {
                is ScanMode.New -> {
                    val doc = withContext(Dispatchers.IO) { DocRepository.createFromFiles(files) }
                    state.push(Screen.Doc(doc.id))
                    // The event count is the number of scanned pages, not the number of resulting
                    // files.
                    state.event("scan", uris.size); state.changed()
                }
                is ScanMode.IdCard -> {
                    val doc = withContext(Dispatchers.IO) {
                        // The first image must decode because of the non-null assertion. The
                        // second is optional, so a one-page scan passes back = null to idCard.
                        val front = ImageTools.decode(files[0], 2400)!!
                        val back = files.getOrNull(1)?.let { ImageTools.decode(it, 2400) }
                        val merged = ImageTools.idCard(front, back)
                        val out = File(ctx.cacheDir, "incoming/" + DocRepository.newPageName())
                        ImageTools.save(merged, out, 92)
                        // Only the merged image becomes a page, so the raw scan files are deleted.
                        files.forEach { it.delete() }
                        // If defaultName returns "Scan 12", the title becomes "ID Card 12"; a name
                        // without that prefix is appended unchanged.
                        DocRepository.createFromFiles(listOf(out), "ID Card " + DocRepository.defaultName().removePrefix("Scan "))
                    }
                    state.push(Screen.Doc(doc.id))
                    state.event("scan", uris.size); state.changed()
                }
                is ScanMode.Add -> {
                    // If the document no longer exists, the files are not added, yet the event and
                    // change notice still fire; this branch pushes no screen.
                    DocRepository.get(mode.docId)?.let { d -> withContext(Dispatchers.IO) { DocRepository.addPages(d, files) } }
                    state.event("scan", uris.size); state.changed()
                }
            }
        }
    }
    // This is reassigned on every recomposition. The page limit is 2 for an ID card (front and
    // back) and 100 otherwise, and a failure to get the intent only shows a toast.
    state.launchScanner = { mode ->
        scanMode[0] = mode
        val pageLimit = if (mode is ScanMode.IdCard) 2 else 100
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true).setPageLimit(pageLimit)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL).build()
        GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
            .addOnSuccessListener { sender -> scanLauncher.launch(IntentSenderRequest.Builder(sender).build()) }
            .addOnFailureListener { e -> toast(ctx, "স্ক্যানার চালু হয়নি। Google Play Services আপডেট করুন। (${e.message})") }
    }

    // ── গেট স্ক্রিন: ব্লক / মেইনটেন্যান্স ──
    when {
        // Blocked is checked before maintenance, so it wins. The return skips composing back
        // handling, screens and dialogs.
        config.blocked -> { GateScreen("অ্যাক্সেস বন্ধ", config.blockedMessage.ifBlank { "এই ডিভাইসে অ্যাপ ব্যবহার বন্ধ করা হয়েছে।" }); return }
        // The retry button refreshes the config; once the fetched config clears maintenance, the
        // next recomposition shows the app again.
        config.maintenance -> { GateScreen(config.maintenanceTitle.ifBlank { "রক্ষণাবেক্ষণ চলছে" }, config.maintenanceMessage.ifBlank { "অ্যাপের কাজ চলছে, কিছুক্ষণ পর আবার চেষ্টা করুন।" }) { scope.launch { refresh(ctx, state) } } ; return }
    }

    // ── জোরপূর্বক আপডেট (ব্লকিং) ──
    val upd = config.update?.takeIf { it.versionCode > Api.VERSION_CODE }
    // An update counts only if its versionCode is above Api.VERSION_CODE. For example, installed
    // 14 and offered 15 with force set gives a dialog that cannot be dismissed over a blank
    // background.
    if (upd != null && upd.force) { Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)); UpdateDialog(upd, onDismiss = null); return }

    // Back is handled only when the stack has more than one entry, so at the root screen the
    // system back action is left alone.
    BackHandler(enabled = state.stack.size > 1) { state.pop() }
    val docs by DocRepository.docs.collectAsState()

    Box(Modifier.fillMaxSize()) {
        when (val s = state.current) {
            is Screen.Home -> HomeScreen(state, docs)
            is Screen.Doc -> DocScreen(state, s.id)
            is Screen.PageEdit -> PageEditScreen(state, s.docId, s.index)
            is Screen.SignPad -> SignPadScreen(state, s.docId, s.index)
            is Screen.Stamp -> StampScreen(state, s.docId, s.index, s.stampPath)
            is Screen.Ocr -> OcrScreen(state, s.docId)
            is Screen.Settings -> SettingsScreen(state)
            is Screen.Inbox -> InboxScreen(state)
            is Screen.Crop -> CropScreen(state, s.docId, s.index)
        }
        // ঐচ্ছিক আপডেট (স্থগিত না থাকলে বা আবার দেখাতে বলা হলে)
        if (upd != null && (!state.updateDismissed || state.showUpdate)) {
            // Dismissing sets updateDismissed and clears showUpdate, so the dialog comes back only
            // when showUpdate is set true again.
            UpdateDialog(upd) { state.updateDismissed = true; state.showUpdate = false }
        }
        // Drawn last inside the Box, the semi-transparent black layer covers the current screen
        // and shows the busy label.
        state.busy?.let {
            Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                Card { Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(); Spacer(Modifier.height(14.dp)); Text(it)
                } }
            }
        }
    }
}

private suspend fun refresh(ctx: android.content.Context, state: AppState) {
    // A null result leaves the previous config in place, so a failed fetch changes nothing.
    Api.fetchConfig(ctx)?.let { state.config = it }
}

@Composable
fun GateScreen(title: String, message: String, action: (() -> Unit)? = null) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(110.dp).background(MaterialTheme.colorScheme.primary, CircleShape), contentAlignment = Alignment.Center) {
            // Color.Unspecified keeps the drawable's own colours instead of tinting it.
            Icon(painterResource(R.drawable.ic_launcher_foreground), null, tint = Color.Unspecified, modifier = Modifier.size(110.dp))
        }
        Spacer(Modifier.height(20.dp))
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(message, textAlign = TextAlign.Center, color = Color.DarkGray)
        action?.let { Spacer(Modifier.height(24.dp)); Button(onClick = it) { Text("আবার চেষ্টা করুন") } }
    }
}
