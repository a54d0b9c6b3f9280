/*
 * Switches to the main dispatcher and loads the URL, doing nothing when it is null.
 */
package supe.rgra.casino.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.resumeLoadUrl(original: String?) {
    withContext(Dispatchers.Main) {
        original?.let { loadUrl(it) }
    }
}
