/*
 * A back button used as the stamp screen top bar's navigation icon; tapping it calls pop on the
 * shared AppState.
 */
package com.brivaren.scanner.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// ====================== Stamp Screen ======================
@Composable
fun StampBackButton(state: AppState) {
    IconButton(
        onClick = {
            state.pop()
        },
        content = StampScreenParts.stampBackIcon
    )
}
