/*
 * Loads the given URI in MainActivity by passing its string form to loadUrl.
 */
package supe.rgra.casino.ui

import android.net.Uri

fun MainActivity.loadUrlFromIntent(uri: Uri) {
    loadUrl(uri.toString())
}
