/*
 * Loads a URL into the activity on the main thread from any coroutine.
 */
package supe.rgra.casino.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAnalyticsUrl(activity: MainActivity, url: String) {
    withContext(Dispatchers.Main) {
        activity.loadUrl(url)
    }
}
