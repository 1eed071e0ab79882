/*
 * Shows three Compose alert dialogs: an update prompt, a PDF export options form and a single-line
 * text prompt with optional suggestion chips. Each keeps its inputs in remembered local state and
 * passes a result to the caller only from its confirm button. The update prompt picks its action
 * from the update mode. It can open the store, open a link, or download the APK in-app with a
 * progress bar and then install it. When the caller passes a null onDismiss, the update prompt
 * cannot be closed by back press, outside tap or a later button.
 */
package com.brivaren.scanner.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.brivaren.scanner.pdf.PageSize
import com.brivaren.scanner.pdf.PdfOptions
import com.brivaren.scanner.pdf.Quality
import com.brivaren.scanner.remote.UpdateInfo
import com.brivaren.scanner.remote.Updater
import java.io.File
import kotlinx.coroutines.launch

// Dialogs.kt — পপআপ কম্পোনেন্টসমূহ: PDF অপশন, টেক্সট ইনপুট, আপডেট প্রম্পট।

@Composable
fun UpdateDialog(u: UpdateInfo, onDismiss: (() -> Unit)?) {
    val ctx = LocalContext.current
    // Updater's store, install and permission calls take an Activity, so this composable must be
    // hosted in an Activity context or the cast throws.
    val activity = ctx as Activity
    val scope = rememberCoroutineScope()
    // Null means no download is running; a non-null value is the fraction reported by the download
    // callback, drawn as a bar and a percentage.
    var progress by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the APK only when it finished downloading but install permission was missing, so the
    // next press installs it instead of downloading again.
    var downloaded by remember { mutableStateOf<File?>(null) }
    // The installed version is looked up once and kept across recompositions by remember.
    val installed = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }

    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        title = { Text(if (u.force) "আপডেট প্রয়োজন" else "নতুন আপডেট এসেছে") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("ভার্সন ${u.versionName}  (বর্তমান $installed)", fontWeight = FontWeight.SemiBold)
                if (u.changelog.isNotBlank()) {
                    Spacer(Modifier.height(8.dp)); Text(u.changelog, fontSize = 14.sp)
                }
                if (u.force) {
                    Spacer(Modifier.height(8.dp))
                    Text("অ্যাপ ব্যবহার চালিয়ে যেতে আপডেট করুন।", color = Color(0xFFC62828), fontSize = 13.sp)
                }
                // The bar and percentage appear only while progress is non-null.
                progress?.let {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = { it }, Modifier.fillMaxWidth())
                    // The fraction becomes a truncated percent, for example 0.427 becomes 42%.
                    Text("ডাউনলোড হচ্ছে ${(it * 100).toInt()}%", fontSize = 12.sp)
                }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color(0xFFC62828), fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                enabled = progress == null || downloaded != null,
                onClick = {
                    when (u.mode) {
                        "playstore" -> Updater.openStore(activity, u.playUrl)
                        "link" -> openUrl(ctx, u.apkUrl)
                        else -> {
                            // APK ইন-অ্যাপ ডাউনলোড; আগে ডাউনলোড হয়ে থাকলে সরাসরি ইনস্টল।
                            downloaded?.let { f ->
                                if (Updater.canInstall(ctx)) Updater.install(activity, f)
                                else {
                                    // The toast tells the user to grant the permission and then
                                    // press install again.
                                    toast(ctx, "এই অ্যাপকে 'Install unknown apps' অনুমতি দিন, তারপর আবার 'ইনস্টল' চাপুন")
                                    Updater.openInstallPermission(activity)
                                }
                                // Leaves the click handler so a file that is already downloaded is
                                // never fetched a second time.
                                return@Button
                            }
                            // Setting progress to 0f disables the button, because enabled needs
                            // progress null or a downloaded file, so a second download cannot
                            // start while one runs.
                            error = null; progress = 0f
                            scope.launch {
                                try {
                                    // Each progress report writes the state, which recomposes the
                                    // bar.
                                    val f = Updater.download(u.apkUrl) { p -> progress = p }
                                    // Clearing progress hides the bar and enables the button
                                    // again.
                                    progress = null
                                    if (Updater.canInstall(ctx)) Updater.install(activity, f)
                                    else {
                                        // Remembering the file switches the button label to
                                        // install and enables it once the user returns from the
                                        // permission screen.
                                        downloaded = f
                                        Updater.openInstallPermission(activity)
                                    }
                                } catch (e: Exception) {
                                    // On any failure progress is reset so the button works again
                                    // for a retry, and the exception message is shown in red.
                                    progress = null
                                    error = "ডাউনলোড ব্যর্থ: ${e.message}। ব্রাউজার দিয়ে চেষ্টা করুন।"
                                }
                            }
                        }
                    }
                }
            ) {
                // The label follows whether a downloaded file is waiting for installation.
                Text(if (downloaded != null) "ইনস্টল করুন" else "ডাউনলোড ও ইনস্টল")
            }
        },
        dismissButton = {
            if (onDismiss != null) TextButton(onClick = onDismiss) { Text("পরে") }
        },
        properties = DialogProperties(dismissOnBackPress = onDismiss != null, dismissOnClickOutside = onDismiss != null),
    )
}

/**
 * Defaults to A4 and medium quality with empty watermark and password, and hidden fields keep
 * those empty values in the result.
 */
@Composable
fun PdfOptionsDialog(
    title: String,
    allowWatermark: Boolean,
    allowPassword: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (PdfOptions) -> Unit,
) {
    var size by remember { mutableStateOf(PageSize.A4) }
    var quality by remember { mutableStateOf(Quality.MEDIUM) }
    var watermark by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("পেজ সাইজ", fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Renders one chip per enum entry in declaration order, and since selection
                    // compares with the single size state, exactly one chip is ever selected.
                    PageSize.entries.forEach { p ->
                        FilterChip(selected = size == p, onClick = { size = p }, label = { Text(p.label) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("মান / ফাইল সাইজ", fontWeight = FontWeight.SemiBold)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Quality chips work the same way as the size row, over the Quality entries.
                    Quality.entries.forEach { q ->
                        FilterChip(selected = quality == q, onClick = { quality = q }, label = { Text(q.label) })
                    }
                }
                // When watermarks are not allowed the field is not shown and the watermark passed
                // on stays empty.
                if (allowWatermark) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = watermark, onValueChange = { watermark = it },
                        label = { Text("ওয়াটারমার্ক (ঐচ্ছিক)") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                }
                // The password is masked on screen and uses a password keyboard.
                if (allowPassword) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { Text("পাসওয়ার্ড (ঐচ্ছিক)") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(PdfOptions(size, quality, watermark.trim(), password)) }) { Text("এগিয়ে যান") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল") } },
    )
}

/**
 * Confirming trims the text, so " Scan 1 " is returned as "Scan 1", and blank input is passed on
 * as an empty string without any check.
 */
@Composable
fun TextInputDialog(
    title: String,
    initial: String,
    label: String,
    suggestions: List<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without a key, so a new initial value passed while the dialog is showing does not
    // replace what the user has typed.
    var v by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = v, onValueChange = { v = it }, label = { Text(label) },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                if (suggestions.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip shows as selected only when the field text equals it exactly, so
                        // editing after tapping a chip deselects it.
                        suggestions.forEach { s -> FilterChip(selected = v == s, onClick = { v = s }, label = { Text(s) }) }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(v.trim()) }) { Text("নিশ্চিত") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("বাতিল") } },
    )
}
