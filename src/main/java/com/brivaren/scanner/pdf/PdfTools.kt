/*
 * Builds PDFs from page image files and renders incoming PDFs back into image files, using the
 * Android port of PDFBox. buildPdf decodes each image at the chosen quality and fits it on a page.
 * It lays a textLayer bitmap holding the watermark and footer over each page, then optionally
 * encrypts and saves the file. importPdf goes the other way, into the cache.
 */
package com.brivaren.scanner.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.image.ImageTools
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.IOException

/** PDF export (page images on pages, watermark, footer, password) and PDF import (pages to images). */
object PdfTools {
    /** A name safe for every file system; blank becomes "document". */
    fun safeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifBlank { "document" }

    @Throws(IOException::class)
    fun buildPdf(pages: List<File>, out: File, opts: PdfOptions) {
        PDDocument().use { doc ->
            val layers = HashMap<Pair<Float, Float>, PDImageXObject>()
            for (f in pages) {
                // Files that don't decode are skipped, so the PDF can have fewer pages than the
                // list.
                val bmp = ImageTools.decode(f, opts.quality.maxSide) ?: continue
                // With FIT, the page box is the decoded image's pixel size taken as points.
                val box = if (opts.size == PageSize.FIT) PDRectangle(bmp.width.toFloat(), bmp.height.toFloat())
                else PDRectangle(opts.size.width, opts.size.height)
                val page = PDPage(box).also { doc.addPage(it) }
                val margin = if (opts.size == PageSize.FIT) 0f else 18f
                // Fits the image inside the margins and keeps its aspect, then centres it: an
                // 1800×1350 image on A4 (595×842) gives k ≈ 0.311 and is drawn 559×419 at about
                // (18, 211).
                val k = minOf((box.width - 2 * margin) / bmp.width, (box.height - 2 * margin) / bmp.height)
                val w = bmp.width * k
                val h = bmp.height * k
                PDPageContentStream(doc, page).use { cs ->
                    cs.drawImage(JPEGFactory.createFromImage(doc, bmp, opts.quality.jpeg / 100f), (box.width - w) / 2, (box.height - h) / 2, w, h)
                    if (opts.watermark.isNotBlank() || opts.footer.isNotBlank()) {
                        // One text layer is made per page size and kept in layers, so pages of the
                        // same size draw the same image object.
                        val layer = layers.getOrPut(box.width to box.height) { LosslessFactory.createFromImage(doc, textLayer(box, margin, opts)) }
                        cs.drawImage(layer, 0f, 0f, box.width, box.height)
                    }
                }
            }
            if (opts.password.isNotEmpty()) {
                // The same password serves as both user and owner password, with default
                // permissions and a 128-bit key; protect has to come before save.
                doc.protect(StandardProtectionPolicy(opts.password, opts.password, AccessPermission()).apply { encryptionKeyLength = 128 })
            }
            doc.save(out)
        }
    }

    /**
     * The watermark (grey, 30 % opaque, at 45°) and the footer on a transparent layer the size of
     * [box], drawn with Android's text drawing, which shapes Bengali with the device's fonts.
     */
    private fun textLayer(box: PDRectangle, margin: Float, opts: PdfOptions): Bitmap {
        // On A4, k = 1800/842 ≈ 2.14, which gives a bitmap of about 1271×1800; scaling the canvas
        // lets the drawing below use sizes in points.
        val k = 1800f / maxOf(box.width, box.height) // pixels per point
        val out = Bitmap.createBitmap((box.width * k).toInt(), (box.height * k).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(out).apply { scale(k, k) } // in points, y downwards
        if (opts.watermark.isNotBlank()) {
            val x = box.width * 0.2f
            val y = box.height * 0.7f
            // The rotation turns about the text's start point and is undone afterwards, so the
            // footer stays level; alpha 77 of 255 is the 30 %.
            c.rotate(-45f, x, y)
            c.drawText(opts.watermark, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(77, 120, 120, 120); textSize = box.width / 12; isFakeBoldText = true })
            c.rotate(45f, x, y)
        }
        if (opts.footer.isNotBlank()) {
            // The footer is 9 pt text, 4 pt inside the left margin and 6 pt above the bottom edge.
            c.drawText(opts.footer, margin + 4f, box.height - 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(89, 89, 89); textSize = 9f })
        }
        return out
    }

    /** Renders every page of the PDF at [uri] to an image file in the cache; throws if it can't be opened. */
    @Throws(IOException::class)
    fun importPdf(ctx: Context, uri: Uri): List<File> {
        val dir = File(ctx.cacheDir, "incoming").also { it.mkdirs() }
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("no input")
        // The whole stream is loaded before the input closes; each page is rendered at 150 DPI (an
        // A4 page becomes about 1240×1754 px) and saved as a JPEG.
        return input.use { PDDocument.load(it) }.use { doc ->
            val renderer = PDFRenderer(doc)
            (0 until doc.numberOfPages).map { i ->
                File(dir, DocRepository.newPageName()).also { ImageTools.save(renderer.renderImageWithDPI(i, 150f), it) }
            }
        }
    }
}
