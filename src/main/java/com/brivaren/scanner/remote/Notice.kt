package com.brivaren.scanner.remote

/** A dismissible message card shown on Home; dismissal is remembered by [id]. */
data class Notice(val id: String, val title: String, val message: String, val link: String, val linkText: String)
