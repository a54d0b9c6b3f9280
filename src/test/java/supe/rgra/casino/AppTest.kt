package supe.rgra.casino

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import supe.rgra.casino.ui.MainActivity

/**
 * Runs each test in the app as Robolectric starts it (App, Prefs, Koin) on a device with Wi-Fi and
 * shared storage, with the backend stand-in listening where the app's base_url points.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        setOnline(true)
        val storage = ShadowEnvironment.addExternalDir("sdcard").toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        listOf(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES).forEach {
            Environment.getExternalStoragePublicDirectory(it).mkdirs()
        }
        // As on a device: all-files access follows the MANAGE_EXTERNAL_STORAGE grant.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT
        )
        backend = BackendServer(Uri.parse(app.getString(R.string.base_url)).port).start()
    }

    @After
    fun stopBackend() {
        backend.stop()
        stopKoin()
    }

    /** Gives the device a Wi-Fi network with internet, or takes it away. */
    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Lets the app read all files (API 30+), so MainActivity scans storage without asking. */
    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    /** The config the backend hands out, stored as the splash stores it. */
    fun storeConfig() = Prefs.putString("config", backend.config.toString())

    fun downloadedApk(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).apply { writeText("apk") }

    fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    fun loaded(activity: MainActivity): String? = shadowOf(activity.webView()).lastLoadedUrl

    /** Presses a button of the dialog shown last. */
    fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the WebView engine hands its client for a navigation. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper (and its clock) until the condition holds, while the network works. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
