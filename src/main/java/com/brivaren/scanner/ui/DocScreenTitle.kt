/*
 * Shows the document name as a one-line title that sets renaming to true when tapped.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.brivaren.scanner.data.ScanDoc

@Composable
internal fun DocScreenTitle(doc: ScanDoc, renaming: MutableState<Boolean>) {
    // With softWrap false and maxLines 1, a long name stays on one line and is cut off with an
    // ellipsis.
    Text(doc.name, Modifier.clickable { renaming.value = true }, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
}
