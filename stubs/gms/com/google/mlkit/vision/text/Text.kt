// Stand-in, not Google's code: ML Kit's recognised text (the whole text only).
package com.google.mlkit.vision.text

class Text(val text: String)
