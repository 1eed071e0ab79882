/*
 * Two Compose screens make up a sign-and-place flow. SignPadScreen collects finger strokes as
 * lists of canvas points and draws them live. On "next" it redraws the finished strokes into a
 * bitmap, trims it, saves it as a PNG and hands the file path to a Stamp screen. StampScreen fits
 * the page image into its box and overlays the signature at a center and width held in two state
 * objects. detectStampTransform updates that center and width, and the same objects go to
 * StampScreenTopBar together with the page's displayed rectangle.
 */
package com.brivaren.scanner.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.image.ImageTools
import kotlin.math.min
import kotlin.math.roundToInt

/** Pan moves the stamp center, pinch scales the stamp width. */
suspend fun PointerInputScope.detectStampTransform(
    center: MutableState<Offset>,
    stampW: MutableFloatState,
) {
    // Each gesture event adds the pan to the center, in box pixels, and multiplies the width by
    // the zoom factor; rotation and centroid are ignored.
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        center.value = center.value + pan
        // The width is clamped to 30..3000 px: 200 px at zoom 1.5 becomes 300, while 2500 px at
        // zoom 1.5 gives 3750 and is cut to 3000. A width still at its initial 0 is lifted to 30.
        stampW.floatValue = (stampW.floatValue * zoom).coerceIn(30f, 3000f)
    }
}

/** Draw a signature, then place it onto a document page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignPadScreen(state: AppState, docId: String, index: Int) {
    // Finished strokes, each a list of points in canvas pixels, filled by signPadDragGestures
    // along with the in-progress stroke held in current.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Pixel size of the drawing box, so the exported bitmap has the same coordinate space as the
    // recorded points.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // Ink colours
    val inks = listOf(
        Color(0xFF000000),  // black (default)
        Color(0xFF1546C2),  // blue
        Color(0xFFC62828)   // red
    )
    // Starts as black; the selected colour is compared by value against the inks list, which is
    // rebuilt on each recomposition.
    val ink = remember { mutableStateOf(inks.first()) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("সই আঁকুন") },
            navigationIcon = { SignPadScreenBackButton(state) },
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            Text("নিচের সাদা জায়গায় আঙুল দিয়ে সই করুন")
            Spacer(Modifier.size(8.dp))
            // weight(1f) gives the pad whatever height the column has left after the hint text and
            // the button row.
            Box(Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White)
                .border(1.dp, Color.LightGray)
                .onSizeChanged { canvasSize.value = it }
                .pointerInput(Unit) { signPadDragGestures(current, strokes) }
            ) {
                // Draws the finished strokes plus the current one; strokes with fewer than two
                // points are skipped. Every stroke uses the current ink, so picking a colour
                // recolours what is already drawn.
                Canvas(Modifier.fillMaxSize()) {
                    (strokes + listOf(current.value)).forEach { s ->
                        if (s.size > 1) {
                            val path = Path().apply {
                                moveTo(s[0].x, s[0].y)
                                s.drop(1).forEach { lineTo(it.x, it.y) }
                            }
                            drawPath(path, ink.value,
                                style = Stroke(width = 7f, cap = StrokeCap.Round,
                                    join = StrokeJoin.Round))
                        }
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                inks.forEach { c ->
                    val sel = c == ink.value
                    // The selected swatch gets a 3 dp amber ring; the others get a zero-width
                    // border.
                    Box(Modifier
                        .padding(end = 10.dp)
                        .size(32.dp)
                        .background(c, CircleShape)
                        .border(if (sel) 3.dp else 0.dp, Color(0xFFE8A317), CircleShape)
                        .clickable { ink.value = c })
                }
                Spacer(Modifier.weight(1f))
                // Clears only the finished strokes, which also disables the next button.
                OutlinedButton(onClick = { strokes.clear() }) { Text("মুছুন") }
                Spacer(Modifier.width(8.dp))
                // Enabled only when at least one finished stroke exists. Width and height are kept
                // at 10 px or more so createBitmap never gets a zero size if layout has not
                // happened yet.
                Button(enabled = strokes.isNotEmpty(), onClick = {
                    val w = canvasSize.value.width.coerceAtLeast(10)
                    val h = canvasSize.value.height.coerceAtLeast(10)
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    val c = android.graphics.Canvas(bmp)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // The paint matches the on-screen stroke (ink, 7 px, round cap and join)
                        // so the saved image looks like the preview.
                        color = ink.value.toArgb()
                        style = Paint.Style.STROKE
                        strokeWidth = 7f
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                    }
                    strokes.forEach { s ->
                        val p = android.graphics.Path().apply {
                            // The bitmap is the canvas size, so each recorded point maps directly
                            // to the same bitmap pixel.
                            moveTo(s[0].x, s[0].y); s.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        c.drawPath(p, paint)
                    }
                    val dir = signatureDir(state)
                    val f = java.io.File(dir, "sig_${System.currentTimeMillis()}.png")
                    ImageTools.savePng(ImageTools.trim(bmp), f)   // crop to the ink
                    state.replaceTop(Screen.Stamp(docId, index, f.absolutePath))
                }) { Text("পরবর্তী") }
            }
        }
    }
}

/** Move and resize a signature image over a document page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StampScreen(state: AppState, docId: String, index: Int, stampPath: String) {
    // Passes the document, page index and the saved PNG's absolute path to the Stamp screen
    // through state.replaceTop; the millisecond timestamp gives each signature file a distinct
    // name.
    val doc = DocRepository.get(docId)
    // A missing document or out-of-range index leaves the screen. The pop runs inside
    // LaunchedEffect rather than during composition, and the return skips the rest of the UI.
    if (doc == null || index < 0 || index >= doc.pages.size) {
        LaunchedEffect(docId) { state.pop() }
        return
    }
    val file = DocRepository.pageFile(doc, doc.pages[index])
    // Decoded once per file and kept across recompositions by remember.
    val pageBmp = remember(file) { ImageTools.decode(file, 1600) }
    val stamp = remember(stampPath) { BitmapFactory.decodeFile(stampPath) }
    // BitmapFactory.decodeFile returns null for an unreadable file; either null image leaves the
    // screen the same way.
    if (pageBmp == null || stamp == null) {
        LaunchedEffect(docId) { state.pop() }
        return
    }
    // The box size stays zero until the first onSizeChanged. The center starts Unspecified and the
    // width at 0 until the first-layout placement below.
    var box by remember { mutableStateOf(IntSize.Zero) }
    val centerState = remember { mutableStateOf(Offset.Unspecified) }
    var center by centerState
    // The state objects are kept separately from the delegates so the gesture detector and the top
    // bar write to the same values this screen reads.
    val stampWState = remember { mutableFloatStateOf(0f) }
    var stampW by stampWState
    val density = LocalDensity.current

    // The page is fitted into the box; these give its displayed size and position.
    val scale = if (box.width > 0) {
        // Fit scale: for a 1000x1500 box and a 1600x1200 page, min(0.625, 1.25) = 0.625, giving a
        // 1000x750 display with left 0 and top (1500-750)/2 = 375. This matches Image's default
        // Fit scaling and centering.
        min(box.width.toFloat() / pageBmp.width, box.height.toFloat() / pageBmp.height)
    } else {
        1f
    }
    val dispW = pageBmp.width * scale
    val dispH = pageBmp.height * scale
    val left = (box.width - dispW) / 2f
    val top = (box.height - dispH) / 2f
    // First layout: put the stamp near the lower right of the page.
    if (box.width > 0 && center == Offset.Unspecified) {
        // Continuing the example, the center is (700, 375+637.5 = 1012.5) and the width is 350 px.
        // This runs only while the center is Unspecified, so later gestures are not overwritten.
        center = Offset(0.7f * dispW + left, top + 0.85f * dispH)
        stampW = 0.35f * dispW
    }
    // The height follows the signature's aspect ratio: at a width of 350 px, a 600x200 stamp gets
    // 116.7 px. A zero stamp width gives a height of 0 instead of dividing by zero.
    val stampH = if (stamp.width > 0) stampW * stamp.height / stamp.width else 0f

    Scaffold(topBar = {
        StampScreenTopBar(state, left, dispW, top, dispH, file, stamp, doc, index, centerState, stampWState)
    }) { pad ->
        Box(Modifier
            .fillMaxSize()
            .padding(pad)
            .background(Color(0xFF3A3A3A))
            .padding(12.dp)
            .onSizeChanged { box = it }
            .pointerInput(Unit) {
                // Gestures are read anywhere in the box, not only over the stamp.
                detectStampTransform(centerState, stampWState)
            }
        ) {
            Image(pageBmp.asImageBitmap(), null, Modifier.fillMaxSize())
            if (center != Offset.Unspecified) {
                Image(
                    stamp.asImageBitmap(), null,
                    Modifier
                        .offset {
                            // Converts the center to the stamp's top-left corner; placed with
                            // offset so that gestures move it without remeasuring.
                            IntOffset(
                                (center.x - stampW / 2).roundToInt(),
                                (center.y - stampH / 2).roundToInt()
                            )
                        }
                        .size(with(density) { stampW.toDp() }, with(density) { stampH.toDp() })
                        .border(1.dp, Color(0xFFE8A317))
                )
            }
            // A hint drawn over the bottom of the page.
            Text(
                "এক আঙুলে সরান, দুই আঙুলে ছোট-বড় করুন",
                Modifier
                    .align(Alignment.BottomCenter)
                    .background(Color(0x88000000))
                    .padding(6.dp),
                color = Color.White
            )
        }
    }
}

/** The fixed content of the stamp and signature pad bars and buttons. */
internal object StampScreenParts {
    /**
     * Composable lambdas held in an object as fixed values, so the same instances are reused on
     * every call.
     */
    val signPadBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    val stampTitle: @Composable () -> Unit = { Text("সই বসান") }
    val stampBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    val saveLabel: @Composable RowScope.() -> Unit = { Text("সংরক্ষণ") }
}
