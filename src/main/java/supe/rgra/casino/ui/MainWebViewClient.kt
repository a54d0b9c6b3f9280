/*
 * Drives the activity's main web view. As a page starts, it picks a user agent by host. On
 * main-frame lookup or timeout errors it calls back into the activity. At first visible content it
 * shows the view and asks for notification permission. When a page finishes it persists cookies,
 * checks an update cookie, registers push subscription state in Prefs and injects a
 * navigator.share shim. Navigation to tel, mailto, logout and config-matched URLs is routed to
 * intents, header reloads or activity handlers, and config rules are also checked against every
 * resource request.
 */
package supe.rgra.casino.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.lifecycleScope

import com.pixplicity.easyprefs.library.Prefs

import java.net.URLDecoder
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import supe.rgra.casino.network.AppConfig
import supe.rgra.casino.utils.getDeviceUUID
import supe.rgra.casino.utils.isTimeToUpdate

class MainWebViewClient(
    private val webView: WebView,
    private val activity: MainActivity,
    private val savedConfig: AppConfig?
) : WebViewClient() {

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // A null url throws here through !!. Matching hosts get either a bare "Android" agent or a
        // fresh WebView's default agent, and all other pages get the default agent with the "; wv"
        // token removed.
        if (url!!.contains("cdncf.ps-gamespace")) {
            view?.settings?.userAgentString = "Android"
        } else if (url.contains("kagaming") || url.contains("kendoo")) {
            // A throwaway WebView is built only to read its default user agent, so one is created
            // on every such page start.
            view?.settings?.userAgentString = WebView(webView.context).settings.userAgentString
        } else if (url.contains("3oaksgaming") || url.contains("kendoo")) {
            view?.settings?.userAgentString = WebView(webView.context).settings.userAgentString
        } else
            view?.settings?.userAgentString = WebView(activity.applicationContext).settings.userAgentString
                .replace("; wv", "")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame host-lookup failures or timeouts stop loading and go to getActualLink;
        // subresource errors and other codes fall through to the default handling.
        if (request!!.isForMainFrame && (error?.errorCode == ERROR_HOST_LOOKUP || error?.errorCode == ERROR_TIMEOUT)) {
            view?.stopLoading()
            activity.getActualLink(null)
        }
        super.onReceivedError(view, request, error)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // The loader is swapped for the web view as soon as content is about to be drawn, before
        // onPageFinished.
        activity.binding.avi.hide()
        activity.binding.webView.visibility = View.VISIBLE

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, and the request is
        // launched on every visible commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.pushNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onPageFinished(view: WebView, url: String) {

        // Persists the page's cookies to storage before they are read below.
        CookieManager.getInstance().flush()

        if (url.contains("logout"))
            activity.clearUserData()

        try {
            // When isTimeToUpdate allows, the apk_version cookie of the page now in the web view
            // is kept in updateCookie and passed to detectUpdate.
            if (isTimeToUpdate()) {
                val link = activity.binding.webView.url
                if (link != null) {
                    activity.getCookieByName(link, "apk_version")?.let { version ->
                        activity.updateCookie = version
                        activity.detectUpdate(version)
                    }
                }
            }

            // A known user_id is subscribed again when the device UUID differs from the stored
            // fcm_token or the week changed, e.g. saved week 12 and now 13. With no user_id, the
            // _identity cookie is parsed for a first subscription. The week is saved only after
            // the subscribe call returns.
            activity.lifecycleScope.launch {
                val id = Prefs.getString("user_id", null)
                val currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
                if (id != null) {
                    // The -1 default never equals a real week, so a user with no saved week is
                    // subscribed once.
                    val lastSubscribedWeek = Prefs.getInt("last_subscription_week", -1)
                    val newToken = getDeviceUUID(activity)
                    if (newToken != Prefs.getString("fcm_token", null) || currentWeek != lastSubscribedWeek) {
                        Prefs.putString("fcm_token", newToken)
                        withContext(Dispatchers.Main) {
                            activity.subscribeFromSavedUser(newToken, id)
                        }
                        Prefs.putInt("last_subscription_week", currentWeek)
                    }
                } else {
                    val cookie = activity.getCookieByName(url, "_identity")?.let {
                        URLDecoder.decode(it, "UTF-8")
                    }
                    // The decoded cookie has any "_identity=" prefix stripped and is trimmed
                    // before the user ID is extracted.
                    val userId = cookie?.let { activity.getUserIdFromIdentity(it.replace("_identity=", "").trim()) }
                    if (userId != null) {
                        Prefs.putString("user_id", userId)
                        val newToken = getDeviceUUID(activity)
                        Prefs.putString("fcm_token", newToken)
                        withContext(Dispatchers.Main) {
                            activity.subscribeFromPage(newToken, userId)
                        }
                        Prefs.putInt("last_subscription_week", currentWeek)
                    }
                }
            }

            // Adds navigator.share only where the page lacks it, forwarding to an AndroidShare
            // JavaScript interface when one exists, otherwise just logging.
            val shareJs = """
                if (!navigator.share) {
                    navigator.share = function(data) {
                        // data: { title, text, url }
                        if (window.AndroidShare && AndroidShare.shareData) {
                            AndroidShare.shareData(data.title, data.text, data.url);
                        } else {
                            console.log("AndroidShare interface not available");
                        }
                    }
                }
            """.trimIndent()

            view.evaluateJavascript(shareJs, null)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A null request or URL becomes the string "null" here.
        val url = request?.url.toString()

        // any serves only as a loop. The first rule whose keyword is in the URL with action
        // "external" opens it in an outside app and returns null. Returning null still lets the
        // WebView load the resource itself.
        savedConfig?.settings?.intercept?.any {
            if (url.contains(it.keyword)) {
                if (it.action == "external") {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return null
                }
            }
            false
        }

        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        val uri = request.url
        val url = uri.toString()

        if (url.startsWith("tel:")) {
            activity.startActivity(Intent(Intent.ACTION_DIAL, uri))
            return true
        }

        if (url.startsWith("mailto:")) {
            activity.startActivity(Intent(Intent.ACTION_SENDTO, uri))
            return true
        }

        // A double-escaped "&amp;amp;" is collapsed to "&" and reloaded with a fixed extra header,
        // and true cancels the original navigation.
        if (url.contains("&amp;amp;")) {
            view.loadUrl(url.replace("&amp;amp;", "&"), mapOf("yDcA6cXB5XpRVm5N" to "1"))
            return true
        }

        // Stored user data is cleared before the logout URL is loaded with that same header.
        if (url.contains("logout")) {
            activity.clearUserData()
            view.loadUrl(url, mapOf("yDcA6cXB5XpRVm5N" to "1"))
            return true
        }

        try {
            // The first override rule whose keyword matches decides the result through
            // handleUrlAction. If none matches or one throws, false lets the WebView load the URL
            // itself.
            savedConfig?.settings?.override?.any {
                if (url.contains(it.keyword)) {
                    return activity.handleUrlAction(it, url, uri, view)
                }
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }
}
