/*
 * Draws two icon buttons for a top bar: one passes the held string to copyText and the other to
 * shareText, both using the context given at construction.
 */
package com.brivaren.scanner.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top bar actions of the OCR screen: copy and share the recognized text.
private class OcrTopBarActions(
  private val ctx: Context,
  private val text: MutableState<String>
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // text.value is read inside each click lambda, so a tap passes the string held at that moment,
    // not the one present when the buttons were composed.
    IconButton(content = { Icon(Icons.Default.ContentCopy, contentDescription = null) }, onClick = { copyText(ctx, text.value) })
    IconButton(content = { Icon(Icons.Default.Share, contentDescription = null) }, onClick = { shareText(ctx, text.value) })
  }
}
