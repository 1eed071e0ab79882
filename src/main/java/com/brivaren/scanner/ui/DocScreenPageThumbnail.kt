/*
 * Draws one page preview: the image is loaded asynchronously from the repository's file for this
 * document and page, with a 1-based page badge over its bottom-left corner.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Page
import com.brivaren.scanner.data.ScanDoc

internal class DocScreenPageThumbnail(
    private val doc: ScanDoc,
    private val page: Page,
    private val index: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        Box(contentAlignment = Alignment.TopStart) {
            // Fills the width at a 0.72 width-to-height ratio, so a 200 dp wide cell is about 278
            // dp tall; Crop trims any overflow, and the grey background shows until an image is
            // drawn.
            AsyncImage(
                model = DocRepository.pageFile(doc, page),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.72f).background(Color(0xFFEEEEEE)),
                contentScale = ContentScale.Crop,
            )
            // Shows index + 1, so index 0 reads 1; the outer padding offsets the pill from the
            // corner and the inner padding spaces the text inside it.
            Text(
                "${index + 1}",
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Color(0xAA000000))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}
