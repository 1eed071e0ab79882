/*
 * Click handler that pushes the page-edit screen for the given document id and page index.
 */
package com.brivaren.scanner.ui

import com.brivaren.scanner.data.ScanDoc

internal class DocScreenPageEditClick(
    private val state: AppState,
    private val doc: ScanDoc,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        state.push(Screen.PageEdit(docId = doc.id, index = index))
    }
}
