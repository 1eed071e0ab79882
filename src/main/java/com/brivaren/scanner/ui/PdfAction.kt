/*
 * Lists three actions for a PDF: share, save and print.
 */
package com.brivaren.scanner.ui

enum class PdfAction { SHARE, SAVE, PRINT }
