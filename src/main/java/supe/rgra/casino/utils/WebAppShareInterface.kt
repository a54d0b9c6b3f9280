package supe.rgra.casino.utils

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

/**
 * The page's navigator.share calls this as AndroidShare.shareData; it opens the system share sheet.
 */
class WebAppShareInterface(private val activity: Activity) {
    @JavascriptInterface
    fun shareData(title: String?, text: String?, url: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, url).joinToString("\n"))
        }
        activity.startActivity(Intent.createChooser(intent, title))
    }
}
