/*
 * Scan target: a new document, pages added to document docId, or an ID card.
 */
package com.brivaren.scanner.ui

sealed class ScanMode {
    data object New : ScanMode()
    data class Add(val docId: String) : ScanMode()
    data object IdCard : ScanMode()
}
