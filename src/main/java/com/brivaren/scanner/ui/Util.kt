/*
 * Helpers for the UI screens: toasts, opening links, the clipboard, sending text or files through
 * the system chooser, copying a file to a picked content URI, formatting times and printing a PDF.
 * Files leave the app as FileProvider content URIs from fileUri, and shareFiles grants read access
 * on them. Each helper that starts an activity adds FLAG_ACTIVITY_NEW_TASK, so the Context passed
 * in need not be an activity.
 */
package com.brivaren.scanner.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Background of unread inbox cards. */
val SoftGreen = Color(0xFFE3F4EC)

/**
 * Always a long toast; the Context extension below forwards here.
 */
fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
/**
 * Both functions would compile to the same JVM signature toast(Context, String), because the
 * extension's receiver becomes its first parameter, so this one needs its own JVM name.
 */
@JvmName("toastOn")
fun Context.toast(msg: String) = toast(this, msg)

/** A content:// address other apps may read, for a file in the app's cache or files folder. */
fun fileUri(ctx: Context, f: File): Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)

/**
 * When no installed app handles ACTION_VIEW for the URL, startActivity throws
 * ActivityNotFoundException, and a toast is shown instead of a crash.
 */
fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        toast(ctx, "খোলার মতো কোনো অ্যাপ নেই")
    }
}

fun copyText(ctx: Context, text: String) {
    ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", text))
    toast(ctx, "কপি হয়েছে")
}

fun shareText(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * One file goes out as ACTION_SEND with a single stream. Any other count, including zero, goes out
 * as ACTION_SEND_MULTIPLE, whose extra must be an ArrayList. The read grant lets the receiving app
 * open the content URIs.
 */
fun shareFiles(ctx: Context, files: List<File>, mime: String) {
    val uris = ArrayList(files.map { fileUri(ctx, it) })
    val send = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
    else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    send.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Mode "wt" truncates the target, so an older, longer file there keeps no trailing bytes. A null
 * stream throws IllegalStateException carrying the URI. Both streams are closed even when the copy
 * fails.
 */
fun copyFileToUri(ctx: Context, file: File, target: Uri) {
    val out = ctx.contentResolver.openOutputStream(target, "wt") ?: error("$target")
    out.use { o -> file.inputStream().use { it.copyTo(o) } }
}

/** Where built PDFs are written before they are shared, saved or printed. */
fun exportDir(ctx: Context): File = File(ctx.cacheDir, "export").also { it.mkdirs() }

/**
 * Two-digit day, three-letter month, four-digit year, then 12-hour time with AM/PM, in the default
 * time zone. Locale.US keeps month names and AM/PM in English whatever the device language.
 */
fun formatDate(ts: Long): String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(ts))

/** Stores the pages' recognised text. */
fun saveOcrPages(doc: ScanDoc) { DocRepository.save(doc) }

/** Hands a finished PDF to the system print service. */
fun printPdf(activity: Activity, file: File, jobName: String) {
    // The adapter streams the already built file and does no pagination of its own.
    val adapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?) {
            // Reporting the layout as changed (true) makes the framework go on to call onWrite; no
            // page count is given.
            if (cancel?.isCanceled == true) cb.onLayoutCancelled()
            else cb.onLayoutFinished(PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?, cb: WriteResultCallback) {
            // Copies the whole file whatever pages are asked for, then reports all pages written.
            FileOutputStream(dest.fileDescriptor).use { o -> file.inputStream().use { it.copyTo(o) } }
            cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
    // Null attributes leave the print dialog's defaults in place.
    activity.getSystemService(PrintManager::class.java)!!.print(jobName, adapter, null)
}
