/*
 * Copies the picked image uris to temporary files and builds one document from them on the IO
 * dispatcher. It then logs the image count, signals state and opens the new document.
 */
package com.brivaren.scanner.ui

import android.content.Context
import android.net.Uri

import com.brivaren.scanner.data.DocRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importImages(state: AppState, uris: List<Uri>, ctx: Context) {
    val doc = withContext(Dispatchers.IO) {
        val files = DocRepository.copyUrisToTemp(ctx, uris)
        DocRepository.createFromFiles(files)
    }
    state.event("import_image", uris.size)
    state.changed(); state.push(Screen.Doc(doc.id))
}
