/*
 * Composes the heading above the document list. It chooses the label by whether a search query is
 * present and appends how many documents are shown.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brivaren.scanner.data.ScanDoc

internal class ResultCountHeader(private val shown: List<ScanDoc>, private val query: MutableState<String>) {

    @Composable
    operator fun LazyItemScope.invoke() {
                // isBlank treats a whitespace-only query as no search. For example, query "  "
                // with 3 shown docs gives the first prefix followed by 3 and a closing
                // parenthesis.
                val s = (if (query.value.isBlank()) "আমার ডকুমেন্ট (" else "খোঁজার ফল (") + shown.size + ")"
                Text(
                    s,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 4.dp),
                    color = Color.DarkGray,
                    fontWeight = FontWeight.SemiBold
                )
            }
}
