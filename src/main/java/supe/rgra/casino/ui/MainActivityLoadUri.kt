/*
 * Switches to the main dispatcher and loads the given Uri as a URL string.
 */
package supe.rgra.casino.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadUri(uri: Uri) {
    withContext(Dispatchers.Main) {
        loadUrl(uri.toString())
    }
}
