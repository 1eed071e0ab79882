// Stand-in, not Google's code: the ML Kit document scanner. Its camera is StandInCamera: starting a
// scan copies those images (up to the page limit) into the app's cache as the scanned pages, and
// the returned IntentSender's intent carries them back as the activity result.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.StandInCamera
import java.io.File

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val shots = StandInCamera.images.take(options.pageLimit)
        if (shots.isEmpty()) return Tasks.forException(IllegalStateException("no camera"))
        val dir = File(activity.cacheDir, "mlkit_docscan").also { it.mkdirs() }
        val pages = ArrayList(shots.mapIndexed { i, f ->
            Uri.fromFile(f.copyTo(File(dir, "scan_${System.nanoTime()}_$i.jpg"), overwrite = true))
        })
        val result = Intent(GmsDocumentScanningResult.ACTION).putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, pages)
        val pi = PendingIntent.getActivity(activity, 0, result, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Tasks.forResult(pi.intentSender)
    }
}
