/*
 * Draws a back-arrow icon button that calls pop on the shared AppState when tapped.
 */
package com.brivaren.scanner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DocScreenBackButton(state: AppState) {
    IconButton(onClick = { state.pop() }) {
                // The null content description leaves the icon without a spoken label for
                // accessibility services.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
}
