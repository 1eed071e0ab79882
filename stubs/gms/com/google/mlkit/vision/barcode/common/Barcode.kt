// Stand-in, not Google's code: a decoded barcode (its raw text only).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
