// Stand-in, not Google's code: the Play services code scanner. Its camera is StandInCamera's first
// image, decoded with ZXing.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.StandInCamera
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(ctx: Context) = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = Tasks.call(Executors.newSingleThreadExecutor()) {
        val shot = StandInCamera.images.firstOrNull() ?: throw IllegalStateException("no camera")
        val bmp = BitmapFactory.decodeFile(shot.absolutePath) ?: throw IllegalStateException("no image")
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // Play services' scanner keeps looking until it sees a code or the user cancels. This task
        // instead fails at once when the image holds no code.
        val found = try { MultiFormatReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)) }
        catch (e: ReaderException) { throw IllegalStateException("no QR code or barcode found in the image", e) }
        Barcode(found.text)
    }
}
