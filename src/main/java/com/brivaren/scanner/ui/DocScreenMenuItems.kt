/*
 * Supplies the entries of the document screen's dropdown menu. Every entry first sets menu to
 * false so the dropdown closes. It then raises one of the caller's flags (moving, splitting,
 * deleting), starts the caller's saveImages launcher, or shares the page files directly. The flags
 * are MutableState values owned by the caller, so whatever they trigger is handled where they are
 * observed.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.ScanDoc

@Composable
internal fun ColumnScope.DocScreenMenuItems(saveImages: ManagedActivityResultLauncher<Uri?, Uri?>, ctx: Context, doc: ScanDoc, menu: MutableState<Boolean>, moving: MutableState<Boolean>, splitting: MutableState<Boolean>, deleting: MutableState<Boolean>) {
    DropdownMenuItem(
            text = { Text("Move to folder…") },
            onClick = { menu.value = false; moving.value = true },
            leadingIcon = { Icon(Icons.Default.DriveFileMove, null) },
        )
            // The launcher starts with a null input, and its result Uri goes to the callback that
            // registered it.
            DropdownMenuItem(
                text = { Text("Save all pages as images") },
                onClick = { menu.value = false; saveImages.launch(null) },
                leadingIcon = { Icon(Icons.Default.Save, null) },
            )
            // Maps doc.pages in order to their files through DocRepository.pageFile and shares
            // them as JPEG. This work runs inside the click handler instead of being deferred
            // through a flag.
            DropdownMenuItem(
                text = { Text("Share all pages as images") },
                onClick = {
                    menu.value = false
                    shareFiles(ctx, doc.pages.map { DocRepository.pageFile(doc, it) }, "image/jpeg")
                },
                leadingIcon = { Icon(Icons.Default.Share, null) },
            )
            DropdownMenuItem(
                text = { Text("Split document…") },
                onClick = { menu.value = false; splitting.value = true },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.CallSplit, null) },
            )
            // This entry has no leading icon. It only sets deleting, so the deletion itself is
            // left to the code observing that flag.
            DropdownMenuItem(
                text = { Text("Delete document") },
                onClick = { menu.value = false; deleting.value = true },
            )
}
