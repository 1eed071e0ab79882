// Stand-in, not Google's code: the camera of the ML Kit scanner stand-ins. Google Play services
// can't run here, so the document and code scanners "see" the image files handed to them here.
package com.google.mlkit.vision.common

import java.io.File

object StandInCamera {
    /** What the camera sees, in order: one image per scanned page. */
    @Volatile var images: List<File> = emptyList()
}
