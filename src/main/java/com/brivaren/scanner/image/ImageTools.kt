/*
 * Turns page image files into bitmaps of bounded size, writes bitmaps back as JPEG or PNG, and
 * builds new bitmaps for rotation, mirroring, colour filters, stamps, text and ID card sheets.
 * None of the transforms draws into its input. applyFilter with ORIGINAL and trim of a fully
 * transparent image hand back the input itself.
 */
package com.brivaren.scanner.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import java.io.File

/** Bitmap work for pages, stamps and ID cards. */
object ImageTools {
    /** Decodes [file] so that neither side exceeds [maxSide]; null if it is not an image. */
    fun decode(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves by powers of two while the next halving still keeps the longer side at least
        // maxSide: 4000×3000 with maxSide 1200 stops at sample 2 (4000/4 = 1000 < 1200), so
        // 2000×1500 is decoded.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // Then scales exactly: k = 1200/2000 = 0.6 gives 1200×900, while an image already within
        // maxSide is returned as decoded.
        val k = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
        return if (k >= 1f) bmp else Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt().coerceAtLeast(1), (bmp.height * k).toInt().coerceAtLeast(1), true)
    }

    fun save(bmp: Bitmap, file: File, quality: Int = 90) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /**
     * PNG keeps the alpha channel that JPEG drops, and it ignores the quality value.
     */
    fun savePng(bmp: Bitmap, file: File) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The bitmap is rebuilt through the matrix with filtering, so a 90° turn swaps width and
     * height.
     */
    fun rotate(bmp: Bitmap, deg: Float): Bitmap =
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(deg) }, true)

    /** Flips left to right. */
    fun mirror(bmp: Bitmap): Bitmap =
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postScale(-1f, 1f) }, true)

    fun applyFilter(bmp: Bitmap, f: Filter): Bitmap {
        val gray = ColorMatrix().apply { setSaturation(0f) }
        val m = when (f) {
            Filter.ORIGINAL -> return bmp
            Filter.GRAY -> gray
            // ENHANCE maps each channel value v to 1.35v − 24.8, so mid grey 128 becomes about
            // 148.
            Filter.ENHANCE -> contrast(1.35f, 20f)
            // BW greys first and then applies a steep contrast with off = 128·(1−6) − 140 = −780,
            // so v maps to 6v − 780: black at 130 and below, white from about 173.
            Filter.BW -> gray.apply { postConcat(contrast(6f, -140f)) }
        }
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(m) })
        return out
    }

    private fun contrast(k: Float, shift: Float): ColorMatrix {
        // Scales each colour channel by k around 128 and adds shift; alpha passes through
        // unchanged.
        val off = 128f * (1 - k) + shift
        return ColorMatrix(floatArrayOf(k, 0f, 0f, 0f, off, 0f, k, 0f, 0f, off, 0f, 0f, k, 0f, off, 0f, 0f, 0f, 1f, 0f))
    }

    /** Draws [stamp] [w] px wide, centred on ([cx], [cy]), onto a copy of [page]. */
    fun drawStamp(page: Bitmap, stamp: Bitmap, cx: Float, cy: Float, w: Float): Bitmap {
        val out = page.copy(Bitmap.Config.ARGB_8888, true)
        // Height keeps the stamp's aspect ratio, so a 400×100 stamp at w = 200 is 50 tall; any
        // part outside the page is clipped.
        val h = w * stamp.height / stamp.width
        Canvas(out).drawBitmap(stamp, null, RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Crops away the fully transparent border; an empty image is returned as it is. */
    fun trim(bmp: Bitmap): Bitmap {
        // l and t start past the far edges and r and b start before zero, so r stays −1 when no
        // pixel has any alpha; the bounds found are inclusive, hence the +1 below.
        var l = bmp.width; var t = bmp.height; var r = -1; var b = -1
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
            if (Color.alpha(px[y * bmp.width + x]) != 0) { l = minOf(l, x); r = maxOf(r, x); t = minOf(t, y); b = maxOf(b, y) }
        }
        if (r < 0) return bmp
        return Bitmap.createBitmap(bmp, l, t, r - l + 1, b - t + 1)
    }

    /** The text in [color] on a transparent bitmap just big enough for it. */
    fun textToBitmap(text: String, color: Int): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = 96f; isFakeBoldText = true }
        val lines = text.lines()
        // Adds 8 px of padding on each side of the widest line; lines are 96 px bold text one font
        // spacing apart, with baselines at 8 − ascent plus i spacings.
        val w = lines.maxOf { paint.measureText(it) }.toInt().coerceAtLeast(1) + 16
        val lh = paint.fontSpacing
        val out = Bitmap.createBitmap(w, (lh * lines.size).toInt() + 16, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        lines.forEachIndexed { i, s -> c.drawText(s, 8f, 8f - paint.ascent() + i * lh, paint) }
        return out
    }

    /** One page with the card's front above its back (if any), on white. */
    fun idCard(front: Bitmap, back: Bitmap?): Bitmap {
        // The margin and gap are a twelfth of the front's width: a 1200×760 front and back give a
        // 1400×1820 sheet, with the front at y = 100 and the back at y = 960.
        val gap = front.width / 12
        val w = maxOf(front.width, back?.width ?: 0) + 2 * gap
        val h = front.height + (back?.let { it.height + gap } ?: 0) + 2 * gap
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        c.drawBitmap(front, ((w - front.width) / 2).toFloat(), gap.toFloat(), null)
        back?.let { c.drawBitmap(it, ((w - it.width) / 2).toFloat(), (2 * gap + front.height).toFloat(), null) }
        return out
    }
}
