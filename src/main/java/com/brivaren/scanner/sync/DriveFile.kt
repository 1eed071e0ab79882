package com.brivaren.scanner.sync

/** A file in the Drive app-data folder with its app identity. */
data class DriveFile(val id: String, val name: String, val props: Map<String, String>)
