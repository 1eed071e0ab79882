/*
 * Adapts a span function of scope, index and page to the scope-and-index form by looking up the
 * page in the list.
 */
package com.brivaren.scanner.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.brivaren.scanner.data.Page

class DocScreenItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Page) -> GridItemSpan,
    private val items: List<Page>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}
