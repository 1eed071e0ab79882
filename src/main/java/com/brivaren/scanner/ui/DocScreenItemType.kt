/*
 * Returns a null content type for every index, though an out-of-range index still throws on
 * lookup.
 */
package com.brivaren.scanner.ui

import com.brivaren.scanner.data.Page

class DocScreenItemType(private val items: List<Page>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
