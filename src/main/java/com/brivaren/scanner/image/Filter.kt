package com.brivaren.scanner.image

/** Page looks; ORIGINAL means the untouched scan. */
enum class Filter { ORIGINAL, ENHANCE, GRAY, BW }
