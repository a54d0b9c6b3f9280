/*
 * Loads a Resource's link on the main thread; a null data or link is loaded as the string "null".
 */
package supe.rgra.casino.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import supe.rgra.casino.network.MyResponse
import supe.rgra.casino.utils.Resource

suspend fun MainActivity.loadLink(it: Resource<MyResponse>) {
    withContext(Dispatchers.Main) {
        loadUrl((it.data?.link).toString())
    }
}
