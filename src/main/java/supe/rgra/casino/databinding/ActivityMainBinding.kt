/*
 * Gives typed access to the main screen's root frame, its WebView and the progress bar named avi,
 * all found by id in one inflate call.
 */
package supe.rgra.casino.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.widget.ContentLoadingProgressBar
import supe.rgra.casino.R

/**
 * View binding for layout/activity_main.xml, in the form the Android build generates.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val avi: ContentLoadingProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The root of activity_main.xml has to stay a FrameLayout, or this cast throws.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(root, root.findViewById(R.id.webView), root.findViewById(R.id.avi))
        }
    }
}
