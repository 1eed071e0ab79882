/*
 * Closed set of screen values: three data-free singletons, plus data classes carrying a document
 * id and, for page-level screens, an index.
 */
package com.brivaren.scanner.ui

/**
 * Sealed, so a `when` over Screen can be exhaustive; adding a subclass makes each such `when`
 * handle it.
 */
sealed class Screen {
    data object Home : Screen()
    data object Inbox : Screen()
    data object Settings : Screen()
    data class Doc(val id: String) : Screen()
    data class SignPad(val docId: String, val index: Int) : Screen()
    data class Stamp(val docId: String, val index: Int, val stampPath: String) : Screen()
    data class PageEdit(val docId: String, val index: Int) : Screen()
    data class Ocr(val docId: String) : Screen()
    data class Crop(val docId: String, val index: Int) : Screen()
}
