/*
 * Assembles the document screen's top app bar from a title, a back button and the action icons.
 * The title is built from the doc and the renaming flag, and the back button is bound to AppState.
 * It owns no state of its own. Every MutableState flag and the image-save launcher pass straight
 * through to DocScreenTopBarActions, which flips them on clicks.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.brivaren.scanner.data.ScanDoc

/**
 * The opt-in is needed because the material3 TopAppBar is marked as experimental API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DocScreenTopBar(
    doc: ScanDoc,
    renaming: MutableState<Boolean>,
    state: AppState,
    menu: MutableState<Boolean>,
    saveImages: ManagedActivityResultLauncher<Uri?, Uri?>,
    ctx: Context,
    moving: MutableState<Boolean>,
    splitting: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    TopAppBar(
        title = { DocScreenTitle(doc, renaming) },
        navigationIcon = { DocScreenBackButton(state) },
        actions = {
            DocScreenTopBarActions(
                renaming, menu, saveImages, ctx, doc, moving, splitting, deleting
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}
