/*
 * A back button for the sign pad screen; tapping it calls pop on the shared AppState.
 */
package com.brivaren.scanner.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun SignPadScreenBackButton(state: AppState) {
    IconButton(
        onClick = {
            state.pop()
        },
        content = StampScreenParts.signPadBackIcon
    )
}
