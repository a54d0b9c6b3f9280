/*
 * Drives the main activity's web view through Robolectric shadows, covering the file chooser, page
 * camera requests, the update offer raised by an apk_version cookie, and page APK downloads. Each
 * test starts the activity with startMain, reaches the web view's Chrome client or download
 * listener through shadowOf, and plays the system's part by feeding results back. It then asserts
 * on the next started activity, the requested permission, DownloadManager requests or the latest
 * dialog. Started activities queue up in the shadow, so each nextStartedActivityForResult call
 * takes the next one in order.
 */
package supe.rgra.casino

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PageTest : AppTest() {
    /**
     * The capture flag picks the path under test: false expects the createIntent pick, true
     * expects a permission round trip before the camera.
     */
    private fun chooser(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileChooserPicksFromGalleryOrCapturesWithTheCamera() {
        val activity = startMain().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        // Each callback value lands here, null included, and assertions read only the last, so a
        // missing callback would leave a stale earlier value in place.
        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }

        chrome.onShowFileChooser(activity.webView(), callback, chooser(capture = false))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        // The picked data Uri must come back as a one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), results.last())

        // Replies to the next started-for-result intent with EXTRA_REQUEST_PERMISSIONS_RESULTS
        // codes, playing the system permission screen.
        fun answerCapture(vararg grants: Int) = shadowOf(activity).nextStartedActivityForResult.intent.let {
            shadowOf(activity).receiveResult(it, Activity.RESULT_OK, Intent(it).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
        }
        val (granted, denied) = PackageManager.PERMISSION_GRANTED to PackageManager.PERMISSION_DENIED
        chrome.onShowFileChooser(activity.webView(), callback, chooser(capture = true))
        // Three codes are sent, and with every one denied the chooser is answered with null.
        answerCapture(denied, denied, denied)
        assertNull(results.last())
        chrome.onShowFileChooser(activity.webView(), callback, chooser(capture = true))
        // Granting only the first code is enough to reach the camera intent.
        answerCapture(granted, denied, denied)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("supe.rgra.casino.provider", photo.authority)
        // The camera returns no data Intent, so the callback gets back the EXTRA_OUTPUT Uri the
        // app built under its own provider authority.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), results.last())

        // With CAMERA already held there is no permission round trip, and the next started
        // activity is the capture, whose cancel answers null.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(activity.webView(), callback, chooser(capture = true))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(results.last())
    }

    @Test
    fun pageCameraRequestIsAskedAndAfterDenialTheSettingsLeadBackToIt() {
        val controller = startMain()
        val activity = controller.get()
        val granted = mutableListOf<Array<String>>()
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://site.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.add(resources) }
            override fun deny() {}
        }

        // A page asking for RESOURCE_VIDEO_CAPTURE must become exactly one CAMERA runtime request.
        shadowOf(activity.webView()).webChromeClient.onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After denial a dialog appears, and its positive button opens this package's app details
        // settings.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting in settings and returning is not enough by itself: the resume, with the looper
        // idled, must grant the pending request with just the video resource.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.single())
        // Once CAMERA is held, a repeat request is granted straight away, which makes two grants.
        shadowOf(activity.webView()).webChromeClient.onPermissionRequest(request)
        assertEquals(2, granted.size)
    }

    @Test
    fun newerApkVersionCookieOffersTheUpdateUntilLaterIsPressed() {
        storeConfig()
        grantStorage()
        val controller = startMain()
        waitUntil { loaded(controller.get()) != null }
        // The cookie names an apk newer than the installed app, and the next resume checks it.
        CookieManager.getInstance().setCookie("https://site.example/", "apk_version=supergra-5_36_20.apk")

        controller.pause().resume()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val download = shadowOf(downloads.getRequest(0))
        // The download URL is the site's api/app path followed by the cookie's file name.
        assertEquals("https://site.example/api/app/supergra-5_36_20.apk", download.uri.toString())

        // Clearing last_seen_time makes the update due again, so the resume shows the offer once
        // more.
        Prefs.remove("last_seen_time")
        controller.pause().resume()
        val later = ShadowDialog.getLatestDialog()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        controller.pause().resume()
        // After the negative button, a further resume shows no new dialog.
        assertSame(later, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pageApkDownloadOpensTheInstallerWhenComplete() {
        val activity = startMain().get()
        // A page download with the package-archive mime type is handed to DownloadManager.
        shadowOf(activity.webView()).downloadListener.onDownloadStart(
            "https://site.example/app/supergra-5_36_20.apk", "", "", "application/vnd.android.package-archive", 10
        )
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals("https://site.example/app/supergra-5_36_20.apk", shadowOf(downloads.getRequest(0)).uri.toString())

        // Id 0 is the id the request was read back under; idling lets the completion receiver run
        // before the installer intent is checked.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a provider content Uri under downloads/ carrying the apk's file name.
        assertEquals("content://supe.rgra.casino.provider/downloads/supergra-5_36_20.apk", install.dataString)
    }
}
