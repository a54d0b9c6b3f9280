/*
 * Exercises MainActivity against the test backend, starting a new activity in each test on the
 * storage and network AppTest sets up. Covered are how the first URL is built from a downloaded
 * apk's player code, the storage dialog and push extras. Also covered are how the WebView client
 * routes URLs, saves the user from the identity cookie and subscribes to push, and how back,
 * notifications, pop-ups and page sharing behave.
 */
package supe.rgra.casino

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import backend.BackendServer
import com.pixplicity.easyprefs.library.Prefs
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import supe.rgra.casino.ui.ErrorActivity
import supe.rgra.casino.ui.MainActivity
import supe.rgra.casino.utils.WebAppShareInterface

class MainScreenTest : AppTest() {
    private val site = "https://site.example/"

    @Test
    fun actualLinkCarriesThePlayerCodeOfTheDownloadedApk() {
        grantStorage()
        // Only the file name matters: MainActivity must read PLAYER42, the part after the version
        // and before ".apk", as the player code.
        val apk = downloadedApk("supergra-5.36.19-PLAYER42.apk")
        val activity = startMain().get()
        waitUntil { loaded(activity) != null }
        // The code reaches the site as the code query parameter of the first load.
        assertEquals("${site}?code=PLAYER42", loaded(activity))
        // Exactly one extra header must go with the page load.
        assertEquals(mapOf("yDcA6cXB5XpRVm5N" to "1"), shadowOf(activity.webView()).lastAdditionalHttpHeaders)
        // The app version also reaches the site, as the mobileAppVersion cookie.
        assertTrue(CookieManager.getInstance().getCookie(site).contains("mobileAppVersion=5.36.19"))
        // The code is kept under path_token and the apk is deleted after reading, so a later
        // launch finds no file.
        assertEquals("PLAYER42", Prefs.getString("path_token", null))
        assertFalse(apk.exists())

        val webView = activity.webView()
        // A host lookup error on the main frame must make the activity load the bare site again,
        // without the code.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(site), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        waitUntil { loaded(activity) == site }
    }

    @Test
    fun backendErrorOrNoNetworkOpensTheErrorScreen() {
        grantStorage()
        // With the backend stopped the link call fails, and the main screen must open the error
        // screen with site_error.
        backend.stop()
        var activity = startMain().get()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        var error = shadowOf(activity).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, error.component!!.className)
        assertEquals(app.getString(R.string.site_error), error.getStringExtra("text"))

        setOnline(false)
        activity = startMain().get()
        // Offline, the error start is already recorded when setup returns, so no waiting is
        // needed.
        error = shadowOf(activity).nextStartedActivity
        assertEquals(app.getString(R.string.network_error), error.getStringExtra("text"))
        // isFromSplash is false here, so the error screen leads back to MainActivity rather than
        // to the splash.
        assertFalse(error.getBooleanExtra("isFromSplash", true))
    }

    @Test
    fun storageDialogLaterLoadsWithoutCodeAndRequestScansAfterTheSettingsScreen() {
        // No storage grant this time, so MainActivity asks with a dialog before it scans.
        downloadedApk("supergra-5.36.19-PLAYER7.apk")
        var activity = startMain().get()
        // The negative button skips the scan, and the site loads with no code even though an apk
        // is present.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        waitUntil { loaded(activity) != null }
        assertEquals(site, loaded(activity))

        activity = startMain().get()
        // Going to settings and returning without the grant still loads the site, with no code.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { loaded(activity) != null }
        assertEquals(site, loaded(activity))

        activity = startMain().get()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult
        // The settings screen opened must be the all-files access page for this package.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)
        // The grant arrives before the result, so the scan after settings finds PLAYER7.
        grantStorage()
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitUntil { loaded(activity) != null }
        assertEquals("${site}?code=PLAYER7", loaded(activity))
    }

    @Test
    fun deepLinksOpenInTheWebView() {
        grantStorage()
        // The data URL of a VIEW intent is loaded instead of the default page.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("${site}games/1")).setClass(app, MainActivity::class.java)
        val controller = startMain(launch)
        waitUntil { loaded(controller.get()) == "${site}games/1" }
        // A new VIEW intent to the running activity must load its URL as well.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${site}games/2")))
        waitUntil { loaded(controller.get()) == "${site}games/2" }
    }

    @Test
    fun pushOpensItsLinkOrTheCampaignLinkAndLogsTheAnalytics() {
        // The stored config stands for what the splash would have saved, so campaign handling has
        // its settings.
        storeConfig()
        val controller = startMain(
            Intent(app, MainActivity::class.java)
                .putExtra("extra_link", "${site}news")
                .putExtra("extra_campaign", "spring-bonus")
                .putExtra("extra_player", "p-1")
        )
        // Waits for both log entries, a request and a response, and for a page load.
        waitUntil { backend.log.size == 2 && loaded(controller.get()) != null }
        // A push that has its own link opens that link.
        assertEquals("${site}news", loaded(controller.get()))
        val request = backend.log.single { it["kind"] == "request" }
        assertEquals("p-1", request["user_id"])
        // The log request is filed under the player id, and the campaign id travels inside
        // request_data.
        assertTrue(request["request_data"].toString().contains("spring-bonus"))
        val response = backend.log.single { it["kind"] == "response" }
        // Request and response are paired by sharing one uuid.
        assertEquals(request["uuid"], response["uuid"])

        // With no link, the campaign alone must lead to its own page rather than the site root.
        controller.newIntent(Intent().putExtra("extra_campaign", "spring-bonus"))
        waitUntil { loaded(controller.get()) == "${site}promo/spring" }
    }

    @Test
    fun identityCookieSavesTheUserAndSubscribesWeeklyAndLogoutForgetsIt() {
        val activity = startMain().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // The cookie value is a URL-encoded JSON array; its first element, 77, is taken as the
        // user id.
        CookieManager.getInstance().setCookie(site, "_identity=" + URLEncoder.encode("[\"77\",\"key\",2592000]", "UTF-8"))
        // Finishing a page reads the cookie and subscribes the stored push token for user 77 and
        // the app version.
        client.onPageFinished(webView, site)
        waitUntil { backend.subscriptions.size == 1 }
        val token = Prefs.getString("fcm_token", null)!!
        assertEquals(BackendServer.Subscription(token, "77", "5.36.19"), backend.subscriptions[0])
        assertEquals("77", Prefs.getString("user_id", null))

        // -1 differs from the current week, so the next page finish subscribes again.
        Prefs.putInt("last_subscription_week", -1)
        client.onPageFinished(webView, site)
        waitUntil { backend.subscriptions.size == 2 }

        // The client takes over a logout URL and forgets the stored user.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("${site}logout")))
        assertNull(Prefs.getString("user_id", null))
    }

    @Test
    fun urlRoutingFollowsSchemesRepairsAndConfigRules() {
        storeConfig()
        grantStorage()
        val controller = startMain()
        val activity = controller.get()
        waitUntil { loaded(activity) != null }
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // route returns whether the client takes the URL over; started pops the next activity the
        // app started.
        fun route(url: String) = client.shouldOverrideUrlLoading(webView, request(url))
        fun started() = shadowOf(app).nextStartedActivity

        // tel: and mailto: URLs go to the dialer and to a mail app.
        assertTrue(route("tel:+380001112233"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        assertTrue(route("mailto:help@site.example"))
        assertEquals(Intent.ACTION_SENDTO, started().action)

        // Links to other hosts open outside the app; after a pause and resume the WebView loads
        // the site root, with no trailing slash.
        assertTrue(route("https://t.me/supergra"))
        assertEquals("https://t.me/supergra", started().dataString)
        controller.pause().resume()
        waitUntil { loaded(activity) == "https://site.example" }

        // "&amp;amp;" is unescaped twice, down to "&", before the URL is loaded.
        assertTrue(route("${site}a?x=1&amp;amp;y=2"))
        assertEquals("${site}a?x=1&y=2", loaded(activity))
        // This path is taken over but loaded in the same WebView.
        assertTrue(route("${site}rules/terms"))
        assertEquals("${site}rules/terms", loaded(activity))
        // A .pdf URL goes to an outside viewer, typed application/pdf.
        assertTrue(route("${site}files/terms.pdf"))
        assertEquals("application/pdf", started().type)
        // An ordinary site path returns false, leaving the load to the WebView.
        assertFalse(route("${site}casino"))

        // A request matching a config rule returns null, so the WebView still loads it, and the
        // URL is also opened outside.
        assertNull(client.shouldInterceptRequest(webView, request("${site}out/bank?id=1")))
        assertEquals("${site}out/bank?id=1", started().dataString)
    }

    @Test
    fun backGoesBackInHistoryOrReloads() {
        val activity = startMain().get()
        val webView = shadowOf(activity.webView())
        // With history, back goes back one page; without it, back reloads.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.reloadInvocations)
    }

    @Test
    fun firstVisiblePageAsksForNotificationsAndPopUpsReuseTheWebView() {
        val activity = startMain().get()
        val webView = activity.webView()
        // The first page that becomes visible triggers the request for POST_NOTIFICATIONS.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, site)
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // onCreateWindow must return true and put the same WebView in the transport, so pop-ups
        // open in place.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        assertSame(webView, transport.webView)
    }

    @Test
    fun pageShareOpensTheShareSheet() {
        val activity = startMain().get()
        val webView = activity.webView()
        // Finishing a page injects a script that sends the page's share calls to
        // AndroidShare.shareData.
        shadowOf(webView).webViewClient.onPageFinished(webView, site)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidShare.shareData(data.title, data.text, data.url)"))

        (shadowOf(webView).getJavascriptInterface("AndroidShare") as WebAppShareInterface)
            .shareData("Bonus", "Look", "${site}promo")
        // The system chooser wraps the share intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Text and url are joined by a newline in the shared text.
        assertEquals("Look\n${site}promo", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
