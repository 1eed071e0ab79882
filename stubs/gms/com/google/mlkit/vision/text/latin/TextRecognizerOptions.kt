// Stand-in, not Google's code: ML Kit's Latin-script recognizer options.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
