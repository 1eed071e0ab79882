package com.brivaren.scanner.pdf

import android.content.Context
import android.net.Uri
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.image.ImageTools
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.util.Matrix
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
            for (f in pages) {
                val bmp = ImageTools.decode(f, opts.quality.maxSide) ?: continue
                val box = if (opts.size == PageSize.FIT) PDRectangle(bmp.width.toFloat(), bmp.height.toFloat())
                else PDRectangle(opts.size.width, opts.size.height)
                val page = PDPage(box).also { doc.addPage(it) }
                val margin = if (opts.size == PageSize.FIT) 0f else 18f
                val k = minOf((box.width - 2 * margin) / bmp.width, (box.height - 2 * margin) / bmp.height)
                val w = bmp.width * k
                val h = bmp.height * k
                PDPageContentStream(doc, page).use { cs ->
                    cs.drawImage(JPEGFactory.createFromImage(doc, bmp, opts.quality.jpeg / 100f), (box.width - w) / 2, (box.height - h) / 2, w, h)
                    if (opts.watermark.isNotBlank()) {
                        cs.saveGraphicsState()
                        cs.setGraphicsStateParameters(PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = 0.3f })
                        cs.setNonStrokingColor(0.47f, 0.47f, 0.47f)
                        cs.beginText()
                        cs.setFont(PDType1Font.HELVETICA_BOLD, box.width / 12)
                        cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 4, box.width * 0.2f, box.height * 0.3f))
                        cs.showText(opts.watermark)
                        cs.endText()
                        cs.restoreGraphicsState()
                    }
                    if (opts.footer.isNotBlank()) {
                        cs.setNonStrokingColor(0.35f, 0.35f, 0.35f)
                        cs.beginText()
                        cs.setFont(PDType1Font.HELVETICA, 9f)
                        cs.newLineAtOffset(margin + 4f, 6f)
                        cs.showText(opts.footer)
                        cs.endText()
                    }
                }
            }
            if (opts.password.isNotEmpty()) {
                doc.protect(StandardProtectionPolicy(opts.password, opts.password, AccessPermission()).apply { encryptionKeyLength = 128 })
            }
            doc.save(out)
        }
    }

    /** Renders every page of the PDF at [uri] to an image file in the cache; throws if it can't be opened. */
    @Throws(IOException::class)
    fun importPdf(ctx: Context, uri: Uri): List<File> {
        val dir = File(ctx.cacheDir, "incoming").also { it.mkdirs() }
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("no input")
        return input.use { PDDocument.load(it) }.use { doc ->
            val renderer = PDFRenderer(doc)
            (0 until doc.numberOfPages).map { i ->
                File(dir, DocRepository.newPageName()).also { ImageTools.save(renderer.renderImageWithDPI(i, 150f), it) }
            }
        }
    }
}
