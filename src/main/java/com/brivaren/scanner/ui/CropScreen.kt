/*
 * Lets the user shrink a page to a rectangle and saves the result over that page. The page is
 * decoded at up to 3000 px on a side, and the frame is kept in that bitmap's pixels. scale, left
 * and top map between page pixels and the on-screen box: touches are converted into page pixels
 * and the outline is converted back. Saving cuts the framed region, writes it through PageOps off
 * the main thread, schedules a backup and leaves the screen.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.image.ImageTools
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crops a page: a drag moves the nearest corner of the frame; saving replaces the page with the framed part. */
@Composable
fun CropScreen(state: AppState, docId: String, index: Int) {
    val doc = DocRepository.get(docId)
    val bmp = remember(docId, index) { doc?.pages?.getOrNull(index)?.let { ImageTools.decode(DocRepository.pageFile(doc, it), 3000) } }
    // A missing document or an undecodable page leaves the screen once, through an effect, instead
    // of popping during composition.
    if (doc == null || bmp == null) { LaunchedEffect(docId) { state.pop() }; return }
    // The box size stays zero until the first layout, and until then scale falls back to 1.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // The frame in page pixels.
    var frame by remember { mutableStateOf(Rect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())) }
    // The page is fitted and centred in the box, as Image draws it.
    val scale = if (box.width > 0) min(box.width.toFloat() / bmp.width, box.height.toFloat() / bmp.height) else 1f
    // These are the letterbox offsets: a 3000×2000 page in a 1080×1600 box has scale 0.36 and is
    // drawn 1080×720, with left 0 and top 440.
    val left = (box.width - bmp.width * scale) / 2f
    val top = (box.height - bmp.height * scale) / 2f

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("ক্রপ") },
            navigationIcon = { SignPadScreenBackButton(state) },
            actions = {
                TextButton(onClick = {
                    val r = frame
                    state.run("ক্রপ হচ্ছে…") {
                        // The frame is already in page pixels, so it crops directly; the drag
                        // clamps keep it inside the bitmap.
                        val out = Bitmap.createBitmap(bmp, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
                        withContext(Dispatchers.IO) { PageOps.replace(doc, index, out) }
                        state.changed(); state.pop()
                    }
                }) { Text("সংরক্ষণ") }
            },
        )
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).background(Color(0xFF3A3A3A))
            .onSizeChanged { box = it }
            .pointerInput(bmp, box) {
                // pointerInput restarts when box changes, so the scale, left and top captured here
                // stay current; corner is chosen at drag start and kept for the whole drag.
                var corner = 0
                detectDragGestures(onDragStart = { p ->
                    val at = Offset((p.x - left) / scale, (p.y - top) / scale)
                    corner = listOf(frame.topLeft, frame.topRight, frame.bottomLeft, frame.bottomRight).withIndex()
                        .minBy { (it.value - at).getDistance() }.index
                }) { change, drag ->
                    change.consume()
                    // Dividing by scale turns finger movement into page pixels: 36 box px at scale
                    // 0.36 moves the corner 100 px.
                    val d = drag / scale
                    val f = frame
                    // Each moved edge is clamped between the image edge and the opposite edge less
                    // m, so the frame can't turn inside out or leave the page.
                    val m = 20f // smallest side
                    // Corners 0..3 are top-left, top-right, bottom-left, bottom-right.
                    frame = Rect(
                        if (corner % 2 == 0) (f.left + d.x).coerceIn(0f, f.right - m) else f.left,
                        if (corner < 2) (f.top + d.y).coerceIn(0f, f.bottom - m) else f.top,
                        if (corner % 2 == 1) (f.right + d.x).coerceIn(f.left + m, bmp.width.toFloat()) else f.right,
                        if (corner >= 2) (f.bottom + d.y).coerceIn(f.top + m, bmp.height.toFloat()) else f.bottom,
                    )
                }
            }
        ) {
            // Image fits and centres by default, which is the placement that scale, left and top
            // assume.
            Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Color(0xFFE8A317), Offset(left + frame.left * scale, top + frame.top * scale),
                    Size(frame.width * scale, frame.height * scale), style = Stroke(4f))
            }
        }
    }
}
