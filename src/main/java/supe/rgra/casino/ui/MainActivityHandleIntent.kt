/*
 * Loads a URL received through an intent by passing it straight to loadUrl.
 */
package supe.rgra.casino.ui

internal fun MainActivity.loadUrlFromIntent(url: String) {
    loadUrl(url)
}
