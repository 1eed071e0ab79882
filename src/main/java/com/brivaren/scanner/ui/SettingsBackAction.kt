/*
 * Draws a back-arrow icon button that calls pop on the AppState it was given.
 */
package com.brivaren.scanner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the settings screen: goes back one screen.
internal class SettingsBackAction(
  private val state: AppState
) {
  @Composable
  operator fun invoke() {
    // The AutoMirrored icon flips in right-to-left layouts.
    IconButton(content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }, onClick = { state.pop() })
  }
}
