/*
 * Renders the list item shown when there is nothing to display, with a grey document icon above a
 * message. The message depends on the docs list passed in at construction. One wording is used
 * when docs is empty and another when it is not.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brivaren.scanner.R
import com.brivaren.scanner.data.ScanDoc

internal class EmptyDocsPlaceholder(private val docs: List<ScanDoc>) {

    /**
     * Declared as an extension on LazyItemScope so the instance can be invoked as LazyColumn item
     * content; docs is read each time this composes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                Column(
                    Modifier.fillMaxWidth().padding(40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null contentDescription makes accessibility services treat the icon as
                    // decorative.
                    Icon(
                        painterResource(R.drawable.ic_pdf),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color.LightGray
                    )
                    Spacer(Modifier.height(10.dp))
                    // Empty docs gives the two-line prompt, split by the newline; any non-empty
                    // docs gives the shorter single-line text.
                    Text(
                        if (docs.isEmpty()) "এখনো কোনো ডকুমেন্ট নেই।\nনিচের 'স্ক্যান করুন' বাটনে চাপ দিন।" else "কিছু পাওয়া যায়নি",
                        color = Color.Gray
                    )
                }
            }
}
