/*
 * Turns a key function of index and page into one that takes only the index.
 */
package com.brivaren.scanner.ui

import com.brivaren.scanner.data.Page

class DocScreenItemKey(
    private val key: (Int, Page) -> Any,
    private val items: List<Page>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
