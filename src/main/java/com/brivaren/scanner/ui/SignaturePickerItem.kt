/*
 * Renders one tile in a lazy list of signature image files. It decodes the file at the given index
 * into a bitmap and shows it in a bordered white 120×70 dp box, and tapping the box passes that
 * file to onPick. A close icon in the top-end corner removes the file from the shared files state,
 * which is held apart from the items list this tile reads.
 */
package com.brivaren.scanner.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File

internal class SignaturePickerItem(
    private val items: List<File>,
    private val onPick: (File) -> Unit,
    private val files: MutableState<List<File>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; a larger index throws.
        val f = items[index]
        // Keyed on the file so decoding happens once per file, not on every recomposition;
        // decodeFile yields null for an unreadable image.
        val bmp = remember(f) { BitmapFactory.decodeFile(f.absolutePath) }
        // Keyed on onPick and f so the click lambda keeps its identity across recompositions.
        val pick = remember(onPick, f) { { onPick(f) } }
        // Drops this signature from the picker list
        val remove = remember(f) {
            { files.value = files.value.filterNot { it == f } }
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .size(width = 120.dp, height = 70.dp)
                .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
                .background(Color.White, RoundedCornerShape(8.dp))
                .clickable(onClick = pick),
        ) {
            // With a null bitmap the tile shows only the border and close icon.
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                )
            }
            // The icon's own clickable takes the tap, so pressing close removes without also
            // picking.
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                tint = Color.Gray,
                modifier = Modifier.align(Alignment.TopEnd).size(20.dp).clickable(onClick = remove),
            )
        }
    }
}
