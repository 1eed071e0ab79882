/*
 * Provides the top bar's trailing icons: a rename button that sets renaming to true, and an
 * overflow button that opens a dropdown. The dropdown's visibility is driven entirely by the menu
 * flag. Its entries come from DocScreenMenuItems, which receives menu itself along with the
 * moving, splitting and deleting flags and the save-images launcher.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import com.brivaren.scanner.data.ScanDoc

@Composable
internal fun DocScreenRenameIcon() = Icon(Icons.Default.Edit, "নাম পরিবর্তন")

@Composable
internal fun DocScreenMoreIcon() = Icon(Icons.Default.MoreVert, "মেনু")

/**
 * The RowScope receiver lets this be called inside TopAppBar's actions slot, which lays its
 * children out in a row.
 */
@Composable
internal fun RowScope.DocScreenTopBarActions(
    renaming: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    saveImages: ManagedActivityResultLauncher<Uri?, Uri?>,
    ctx: Context,
    doc: ScanDoc,
    moving: MutableState<Boolean>,
    splitting: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    IconButton(onClick = { renaming.value = true }) {
        DocScreenRenameIcon()
    }
    // The Box wraps the button and the menu together, so the DropdownMenu is anchored to the
    // overflow button's position.
    Box {
        IconButton(onClick = { menu.value = true }) {
            DocScreenMoreIcon()
        }
        // Tapping outside the menu or pressing back calls onDismissRequest, which resets menu to
        // false and hides it.
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DocScreenMenuItems(
                saveImages, ctx, doc, menu, moving, splitting, deleting
            )
        }
    }
}
