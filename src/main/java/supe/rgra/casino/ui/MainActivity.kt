/*
 * Hosts the site inside one WebView and drives its startup. After a connectivity check it sets up
 * the WebView, then either resolves a link through the view model or first asks for storage
 * access, so that a downloaded APK whose file name carries a code can be found. Before each
 * explicit load it clears and rewrites cookies and adds a custom request header. Intents carrying
 * extra_campaign start an analytics call, and its request and response are passed on under one
 * shared uuid when the config allows. Chrome-client callbacks send file choosers and camera
 * permission through activity-result launchers, which share their pending callbacks in fields, and
 * an apk_version cookie can open an update dialog that starts a download.
 */
package supe.rgra.casino.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import org.koin.androidx.viewmodel.ext.android.viewModel
import supe.rgra.casino.R
import supe.rgra.casino.data.MyViewModel
import supe.rgra.casino.databinding.ActivityMainBinding
import supe.rgra.casino.network.MyResponse
import supe.rgra.casino.network.RedirectData
import supe.rgra.casino.utils.DownloadController
import supe.rgra.casino.utils.Resource
import supe.rgra.casino.utils.Status
import supe.rgra.casino.utils.WebAppShareInterface
import supe.rgra.casino.utils.appVersion
import supe.rgra.casino.utils.generateUUID
import supe.rgra.casino.utils.getAndroidVersion
import supe.rgra.casino.utils.getCodeVersion
import supe.rgra.casino.utils.getConfig
import supe.rgra.casino.utils.getCountry
import supe.rgra.casino.utils.getDate
import supe.rgra.casino.utils.getDevice
import supe.rgra.casino.utils.getDeviceUUID
import supe.rgra.casino.utils.getLocale
import supe.rgra.casino.utils.getNetwork
import supe.rgra.casino.utils.isConnected
import supe.rgra.casino.utils.isTimeToUpdate

class MainActivity : AppCompatActivity() {
    /**
     * Inflated in onCreate, so any method that reaches binding.webView before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    private val viewModel: MyViewModel by viewModel()
    /**
     * Holds a WebView permission request while camera permission is being asked for; the
     * verificationRequest callback grants it and clears it.
     */
    private var verification: PermissionRequest? = null
    /**
     * Set when the user is sent to app settings from the denied dialog; while it is true, onResume
     * launches the camera permission request again.
     */
    private var isNeedToCheckPermission = false
    /**
     * The APK picked by getFiles; it is deleted when getLink receives a successful result.
     */
    private var file: File? = null
    private var apkName = ""
    /**
     * Non-null while the update dialog exists, so showUpdateDialog never stacks a second one; both
     * buttons set it back to null.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * The newest file-chooser callback from the WebView. It moves into mFilePathCallback once a
     * chooser actually starts, or is answered with null if camera permission is refused.
     */
    private var requestedFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mCameraPhotoPath: String? = null
    /**
     * Content URI of the photo file that TakePicture writes into; on success it is handed back to
     * the page.
     */
    private var uri: Uri? = null
    /**
     * The callback now waiting for a picked file or photo. Every result launcher answers it with
     * either a URI array or null.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by an "external" redirect rule that has refresh enabled; onResume then reloads the page
     * once and clears it.
     */
    private var isNeedToRefreshPage = false
    /**
     * The extra_link from a campaign intent. While it is non-null, the link returned by analytics
     * is ignored, so the explicit link wins.
     */
    private var newLink: String? = null
    private var player: String? = null
    var updateCookie: String? = null

    /**
     * Enabled from construction. Back moves through the WebView history, or reloads the page when
     * there is no history.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPress()
        }
    }


    /**
     * True whenever any user_id string is stored, whatever its value; clearUserData makes it
     * false.
     */
    private fun isLoggedIn(): Boolean {
        return Prefs.getString("user_id", null) != null
    }


    /**
     * Clears three cookie names from a fixed list of origins, then sets the OS-type and
     * app-version cookies on the stage host or the main host. Which host is used depends on the
     * URL that is about to load.
     */
    private fun setCookies(url: String?) {
        // A null or blank URL returns before CookieManager is touched, so the existing cookies
        // stay as they are.
        if (url.isNullOrBlank()) return

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)


        val domains = listOf(
            "https://site.example",
            "https://site.example/",
            "https://site.example/uk",
            "https://site.example/uk/",
            "https://www.site.example",
            "https://www.site.example/",
            "https://www.site.example/uk",
            "https://www.site.example/uk/",
            "https://stage.site.example",
            "https://stage.site.example/",
            "https://stage.site.example/uk",
            "https://stage.site.example/uk/"
        )


        // Cookie names are case-sensitive, so mobileOSType and mobileOstype are two separate
        // cookies and both are cleared.
        val cookieKeys = listOf("mobileAppVersion", "mobileOSType", "mobileOstype")

        // Each name is cleared on each origin for both the / path and the /uk path, with and
        // without the Secure/SameSite attributes: 3 names × 12 origins × 4 writes gives 144
        // setCookie calls.
        for (key in cookieKeys) {
            for (domain in domains) {
                cookieManager.setCookie(domain, "$key=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/; Secure; SameSite=None")
                cookieManager.setCookie(domain, "$key=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/")

                // на /uk
                cookieManager.setCookie(domain, "$key=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/uk; Secure; SameSite=None")
                cookieManager.setCookie(domain, "$key=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/uk")
            }
        }
        // Persists the deletions before the replacement cookies are written.
        cookieManager.flush()


        // Any URL that contains the stage host writes to the stage origin; every other URL,
        // including unrelated hosts, falls back to the main origin.
        val uaDomain = if (url.contains("stage.site.example")) {
            "https://stage.site.example"
        } else {
            "https://site.example"
        }

        // The leading-dot Domain attribute lets the cookie apply to subdomains as well, such as
        // the www host.
        val dotDomain = if (url.contains("stage.site.example")) {
            ".stage.site.example"
        } else {
            ".site.example"
        }

        // Max-Age 31536000 seconds is 365 × 86,400, which is one year.
        cookieManager.setCookie(
            uaDomain,
            "mobileOSType=Android; Path=/; Domain=$dotDomain; Max-Age=31536000; Secure; SameSite=None"
        )

        // The version value is a fixed literal and is not read from appVersion().
        cookieManager.setCookie(
            uaDomain,
            "mobileAppVersion=5.36.19; Path=/; Domain=$dotDomain; Max-Age=31536000; Secure; SameSite=None"
        )

        cookieManager.flush()
    }

    /**
     * Cookies are reset synchronously first. The load itself is posted to the main looper 50 ms
     * later and carries an extra header with the value "1".
     */
    fun loadUrl(url: String) {
        setCookies(url)
        Handler(Looper.getMainLooper()).postDelayed({
            binding.webView.loadUrl(
                url, mapOf(
                    "yDcA6cXB5XpRVm5N" to "1"
                )
            )
        }, 50L)
    }

    /**
     * Runs the deferred page refresh, the update check and the camera permission retry in that
     * order. Any exception is printed and swallowed.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (isNeedToRefreshPage) {
                val url = binding.webView.originalUrl?.substringBeforeLast("/")
                lifecycleScope.launch {
                    resumeLoadUrl(url)
                }
                // Cleared right after launching, so each external action triggers at most one
                // refresh.
                isNeedToRefreshPage = false
            }
            // When an update check is due, the apk_version cookie of the current page is
            // remembered in updateCookie and compared against the installed build.
            if (isTimeToUpdate()) {
                binding.webView.url?.let { url ->
                    getCookieByName(url, "apk_version")?.let {
                        updateCookie = it
                        detectUpdate(it)
                    }
                }
            }
            // Retries the camera request after the user comes back from the settings screen.
            if (isNeedToCheckPermission) requestForVerification()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun beginDownload(fullName: String) {
        val url = binding.webView.originalUrl
        val link = getConfig()?.settings?.utils?.downloadLink ?: "${url}api/app/"
        try {
            // Failures while building or enqueueing the download are printed and otherwise
            // ignored.
            val downloadController = DownloadController(this, link, fullName, this)
            downloadController.enqueueDownload()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A data URI and campaign extras are handled independently, so one intent can trigger both a
     * load and an analytics call.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { uri ->
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    loadUrlFromIntent(uri)
                }
            }
        }
        if (intent.hasExtra("extra_campaign")) {
            handleIntent(intent)
        }
    }

    /**
     * Shows the loading indicator, loads extra_link if present, and sends a campaign analytics
     * call. A fresh uuid ties the logged request to its logged response.
     */
    private fun handleIntent(intent: Intent) {
        binding.avi.show()
        val extraCampaign = intent.getStringExtra("extra_campaign")
        newLink = intent.getStringExtra("extra_link")
        player = intent.getStringExtra("extra_player")
        newLink?.let { link ->
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    loadUrlFromIntent(link)
                }
            }
        }
        val uuid = generateUUID()
        val savedUserId = Prefs.getString("user_id", null)
        lifecycleScope.launch {
            val deviceUUID = getDeviceUUID(this@MainActivity)
            val args = HashMap<String, String>().apply {
                // If both values exist, player is put later and so replaces the saved user id
                // under playerUUID.
                savedUserId?.let { put("playerUUID", savedUserId) }
                player?.let { put("playerUUID", it) }
                put("deviceUUID", deviceUUID)
                // A missing extra_campaign is sent as the string "null", because toString is
                // called on a nullable value.
                put("campaignUUID", extraCampaign.toString())
            }
            viewModel.analytics(args)
            sendRequest(uuid, savedUserId, player, deviceUUID, args)
        }
        // Registered straight after the coroutine is launched and outside it, so the observer
        // exists before the response can arrive.
        observeAnalyticsResponse(uuid)
    }

    private fun observeAnalyticsResponse(uuid: String) {
        // Old observers are removed first, so repeated campaign intents don't leave several
        // observers, each sending its own response.
        viewModel.analyticResponse.removeObservers(this)
        viewModel.analyticResponse.observe(this) { state ->
            when (state.status) {
                Status.ERROR -> sendResponse(uuid, state)
                Status.LOADING -> {}
                Status.SUCCESS -> {
                    // The analytics link is used only when the intent had no extra_link.
                    if (newLink == null) {
                        state.data?.link?.let { link ->
                            lifecycleScope.launch {
                                loadAnalyticsUrl(this@MainActivity, link)
                            }
                        }
                    }
                    // A response is sent on both success and error; loading states send nothing.
                    sendResponse(uuid, state)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        // With no connection the network-error screen (type 1) opens. Otherwise the WebView is set
        // up, and storage access decides between the link flow and the permission dialog.
        lifecycleScope.launch {
            if (isConnected(this@MainActivity)) {
                initWebView()
                if (checkPermission()) {
                    handleLinkIntent()
                } else {
                    showStorageRequestDialog()
                }
            } else {
                startErrorActivity(1)
            }
        }
        // A campaign intent is handled here no matter how the connectivity check comes out.
        if (intent.hasExtra("extra_campaign")) {
            handleIntent(intent)
        }
    }

    /**
     * Only logs the value of the success query parameter; no state is changed.
     */
    private fun handleAppDeepLink(intent: Intent?) {
        val data: Uri? = intent?.data
        if (data != null) {
            val successParam = data.getQueryParameter("success")
            when (successParam) {
                "true" -> {
                    Log.d("STATUS", "dep success = true")
                }

                "false" -> {
                    Log.d("STATUS", "dep success = false")
                }

                else -> {
                    Log.d("STATUS", "Success параметр відсутній")
                }
            }
        }
    }

    /**
     * Does nothing when extra_link is present, because handleIntent loads that link. Without a
     * stored user id it scans for APK files on the IO dispatcher; with one, it fetches the link
     * with no code.
     */
    private suspend fun handleLinkIntent() {
        if (intent.getStringExtra("extra_link") == null) {
            val currentUserId = Prefs.getString("user_id", null)
            if (currentUserId == null) {
                withContext(Dispatchers.IO) {
                    getFiles()
                }
            } else {
                getActualLink(null)
            }
        }
    }

    private fun backPress() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            binding.webView.reload()
        }
    }

    /**
     * Sets up cookies, settings, the JavaScript bridge, the clients and the APK download listener.
     * It must run before any load, because the cookie and header logic depends on binding.webView
     * being configured.
     */
    private fun initWebView() {
        CookieManager.getInstance().let { cookieManager ->
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
            // CookieSyncManager is deprecated; createInstance is the legacy setup call and is made
            // alongside CookieManager.
            CookieSyncManager.createInstance(this)
            cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        }

        val config = getConfig()

        binding.webView.settings.apply {
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.ON
            domStorageEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Page text is scaled to 95 percent of its normal size.
            textZoom = 95
            loadsImagesAutomatically = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            saveFormData = true
            // No cache is used, so every load goes to the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Removes the "; wv" token, so the reported user agent lacks the WebView marker.
            userAgentString = userAgentString.replace("; wv", "")
        }

        binding.webView.apply {
            requestFocus(View.FOCUS_DOWN)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Page scripts reach WebAppShareInterface as window.AndroidShare.
            addJavascriptInterface(WebAppShareInterface(this@MainActivity), "AndroidShare")
            webViewClient = MainWebViewClient(this, this@MainActivity, config)
            webChromeClient = object : WebChromeClient() {
                // A 1×1 transparent bitmap replaces the default poster shown before a video plays.
                override fun getDefaultVideoPoster(): Bitmap {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }

                // Confirms every beforeunload prompt, so pages can navigate away without asking
                // the user.
                override fun onJsBeforeUnload(
                    view: WebView?, url: String?, message: String?, result: JsResult?
                ): Boolean {
                    result?.confirm()
                    return true
                }

                // Grants every requested resource when camera permission is already held.
                // Otherwise it stores the request and launches the camera permission dialog.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    request?.let {
                        if (checkCameraPermission()) {
                            request.grant(request.resources)
                        } else {
                            verification = request
                            requestForVerification()
                        }
                    }
                }

                // Returning true tells the WebView that the callback will be answered later.
                // Capture requests need camera permission first; all other requests go straight to
                // the gallery.
                override fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
                ): Boolean {
                    requestedFilePathCallback = filePathCallback
                    if (fileChooserParams.isCaptureEnabled) {
                        if (checkCameraPermission()) {
                            onShowFileChooserCustom(true)
                        } else requestCameraPermission()
                    } else onShowFileChooserCustom(false)
                    return true
                }

                // A new-window request is pointed back at the same WebView, so pop-ups load in
                // place of the current page.
                override fun onCreateWindow(
                    view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
                ): Boolean {
                    val transport = resultMsg.obj as? WebView.WebViewTransport
                    if (transport != null) {
                        transport.webView = binding.webView
                        resultMsg.sendToTarget()
                    }
                    return true
                }

                override fun onCloseWindow(window: WebView?) {
                    super.onCloseWindow(window)
                    window?.destroy()
                }
            }

            // Only URLs ending in ".apk" are handled; any other download is ignored.
            setDownloadListener { url, _, _, _, contentLength ->
                if (url.endsWith(".apk")) {
                    // The file name is everything after the last slash; for example,
                    // ".../files/app-1.apk" gives "app-1.apk".
                    val apkName = url.substringAfterLast("/")
                    val apkFile =
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName)

                    // A stale copy with the same name is removed before the download is enqueued.
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }

                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setTitle(getString(R.string.title_file_download))
                        setDescription(getString(R.string.downloading))
                        setMimeType("application/vnd.android.package-archive")
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName)
                        setAllowedOverMetered(true)
                        setAllowedOverRoaming(true)
                    }

                    val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = downloadManager.enqueue(request)

                    // A new receiver is registered for each APK download. It is given the download
                    // id and the name so it can pick out its own completion broadcast.
                    val onComplete = InstallReceiver(downloadId, apkName)
                    ContextCompat.registerReceiver(
                        this@MainActivity,
                        onComplete,
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        ContextCompat.RECEIVER_EXPORTED
                    )

                    Toast.makeText(this@MainActivity, getString(R.string.downloading), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Splits the cookie header on "; " and returns the value of the first entry that splits into
     * exactly two parts on "=". For example, "a=1; apk_version=app-120.apk" gives "app-120.apk".
     * Values that contain "=" are skipped, and null is returned when there are no cookies or no
     * match.
     */
    fun getCookieByName(url: String, cookieName: String): String? {
        val cookies = CookieManager.getInstance().getCookie(url)
        return cookies?.split("; ")?.firstOrNull {
            val parts = it.split("=")
            parts.size == 2 && parts[0] == cookieName
        }?.split("=")?.get(1)
    }

    /**
     * Copies each name=value cookie into localStorage. Backslashes are escaped before quotes, so
     * the backslashes added for quotes are not doubled.
     */
    private fun syncCookiesToLocalStorage(url: String, webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(url) ?: return
        val js = """
        (function() {
            try {
                var cookies = "${cookies.replace("\\", "\\\\").replace("\"", "\\\"")}".split("; ");
                cookies.forEach(function(c) {
                    var parts = c.split("=");
                    if (parts.length === 2) {
                        localStorage.setItem(parts[0].trim(), parts[1].trim());
                    }
                });
            } catch(e) {
                console.error("Cookie inject error:", e);
            }
        })();
    """.trimIndent()

        webView.evaluateJavascript(js, null)
    }


    /**
     * Answers any earlier pending callback with null, so that chooser is not left waiting, then
     * moves the new callback in and starts either the camera or the gallery.
     */
    private fun onShowFileChooserCustom(isCamera: Boolean) {
        try {
            mFilePathCallback?.onReceiveValue(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mFilePathCallback = requestedFilePathCallback
        if (isCamera) takePicture()
        else pickImageFromGallery()
    }

    /**
     * If the temp file cannot be created, the pending callback gets null.
     */
    private fun takePicture() {
        try {
            val photoFile: File = createImageFile() ?: throw IOException()
            mCameraPhotoPath = "file:" + photoFile.absolutePath
            // The authority must match the FileProvider declared for packageName + ".provider", or
            // getUriForFile throws IllegalArgumentException, which is not caught here.
            uri = FileProvider.getUriForFile(this, "${packageName}.provider", photoFile)
            takePictureRequest.launch(uri!!)
        } catch (e: IOException) {
            mFilePathCallback?.onReceiveValue(null)
        }
    }

    /**
     * Registered in a property initializer so it exists before the activity is started, as the
     * result API requires. A failed capture or a missing uri answers null.
     */
    private val takePictureRequest = registerForActivityResult(ActivityResultContracts.TakePicture()) {
        if (it) {
            if (uri != null) {
                mFilePathCallback?.onReceiveValue(arrayOf(uri!!))
            } else {
                mFilePathCallback?.onReceiveValue(null)
            }
        } else {
            mFilePathCallback?.onReceiveValue(null)
        }
    }

    /**
     * Its callback does nothing; it is public so other code can launch the notification permission
     * prompt.
     */
    val pushNotificationPermissionLauncher = registerForActivityResult(
        contract = ActivityResultContracts.RequestPermission(), callback = {})

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        pickImage.launch(intent)
    }

    /**
     * Only the single data URI of the result is used. A cancel or an empty result answers null.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            val data = it.data?.data
            if (data != null) {
                mFilePathCallback?.onReceiveValue(arrayOf(data))
            } else {
                mFilePathCallback?.onReceiveValue(null)
            }
        } else {
            mFilePathCallback?.onReceiveValue(null)
        }
    }

    /**
     * A grant passes the stored WebView request its own resources; a denial shows the dialog that
     * leads to settings.
     */
    private val verificationRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            verification?.grant(verification?.resources)
            verification = null
        } else showPermissionDeniedDialog()
    }

    /**
     * Only the CAMERA result decides what happens; the storage results are ignored. A denial
     * answers requestedFilePathCallback, because the callback has not yet moved into
     * mFilePathCallback.
     */
    private val permissionsRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.CAMERA] == true) onShowFileChooserCustom(true)
        else requestedFilePathCallback?.onReceiveValue(null)
    }

    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this).setCancelable(false)
            .setTitle(getString(R.string.dialog_camera_settings_title))
            .setMessage(getString(R.string.dialog_camera_settings_message))
            .setPositiveButton(getString(R.string.dialog_camera_settings_button)) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
                // Set after the settings screen is launched, so onResume asks again when the user
                // returns.
                isNeedToCheckPermission = true
            }.setNegativeButton(getString(R.string.dialog_camera_cancel_button), null)
            .show()
    }

    private fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestForVerification() {
        verificationRequest.launch(Manifest.permission.CAMERA)
    }

    /**
     * Asks for camera and both storage permissions in one dialog; the results arrive in
     * permissionsRequest.
     */
    private fun requestCameraPermission() {
        permissionsRequest.launch(
            arrayOf(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    /**
     * Creates a temp file in the public Pictures folder. Its name is "img_", a yyyyMMdd_HHmmss
     * timestamp, "_", and a suffix chosen by createTempFile, ending in ".jpg".
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(
            imageFileName, ".jpg", storageDir
        )
    }

    /**
     * Parses the identity as a JSON string array and returns its first element; for example,
     * ["abc","x"] gives "abc". An empty array throws IndexOutOfBoundsException.
     */
    fun getUserIdFromIdentity(identity: String): String {
        val gson = Gson()
        val parts = gson.fromJson(identity, Array<String>::class.java).toList()
        return parts[0]
    }

    /**
     * Handles the return from the all-files-access screen. On Android R and later, RESULT_OK with
     * access granted scans for APKs, and RESULT_OK without access fetches the link with no code.
     * Any other result code, and any older API level, scans anyway.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PERMISSION_REQUEST_FILES_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        // Unlike lifecycleScope, this scope is not cancelled when the activity is
                        // destroyed.
                        CoroutineScope(Dispatchers.IO).launch {
                            getFiles()
                        }
                    } else getActualLink(null)
                } else CoroutineScope(Dispatchers.IO).launch {
                    getFiles()
                }
            } else CoroutineScope(Dispatchers.IO).launch {
                getFiles()
            }
        }
    }

    /**
     * Handles the READ_EXTERNAL_STORAGE path used below Android R, and only the first grant result
     * is checked. A grant with no stored user id scans for APKs; every other case fetches the link
     * with no code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && requestCode == PERMISSION_REQUEST_FILES_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val currentUserId = Prefs.getString("user_id", null)
                if (currentUserId == null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        getFiles()
                    }
                } else getActualLink(null)
            } else getActualLink(null)
        }
    }

    /**
     * Removes six preference keys, including user_id, so isLoggedIn returns false afterwards.
     */
    fun clearUserData() {
        Prefs.remove("user_id")
        Prefs.remove("last_subscription_week")
        Prefs.remove("last_seen_time")
        Prefs.remove("fcm_token")
        Prefs.remove("campaignUUID")
        Prefs.remove("linkurl")
    }

    /**
     * "supergra-1_2_0.apk" becomes "supergra-1_2_0" once ".apk" is dropped, and splitting on "-"
     * gives ["supergra", "1_2_0"]. Removing underscores gives 120, and the dialog shows only if
     * 120 is greater than the installed code version. A second part that is not numeric throws
     * NumberFormatException.
     */
    fun detectUpdate(fetchedVersion: String) {
        apkName = fetchedVersion.replace("apk_version=", "")
        val appCode = apkName.replace(".apk", "").trim().split("-").toTypedArray()
        if (appCode.size > 1 && appCode[1].replace("_", "").toInt() > getCodeVersion(this).toInt()) {
            showUpdateDialog(apkName.trim())
        }
    }

    /**
     * Both buttons record last_seen_time in milliseconds and clear updateDialog; only the positive
     * button starts the download.
     */
    private fun showUpdateDialog(fullName: String) {
        if (updateDialog == null) {
            updateDialog = AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.message)).setPositiveButton(getString(R.string.update_text)) { dialog, _ ->
                    run {
                        dialog.dismiss()
                        updateDialog = null
                        Prefs.putLong("last_seen_time", System.currentTimeMillis())
                        beginDownload(fullName)
                    }
                }.setNegativeButton(getString(R.string.later_text)) { dialog, _ ->
                    run {
                        updateDialog = null
                        Prefs.putLong("last_seen_time", System.currentTimeMillis())
                        dialog.dismiss()
                    }

                }.create()
            updateDialog?.show()
            // Button colours are set after show() because AlertDialog creates its buttons only
            // when it is shown, and getButton returns null before that.
            updateDialog?.run {
                getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLUE)
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.RED)
            }
        }
    }

    /**
     * On Android R and later this needs all-files access; on older versions, read access to
     * external storage is enough.
     */
    private fun checkPermission(): Boolean {
        return if (SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else {
            val result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            result == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Results come back with code 1001: through onActivityResult for the settings screens, and
     * through onRequestPermissionsResult for the runtime request.
     */
    private fun requestPermission() {
        if (SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                )
                intent.addCategory("android.intent.category.DEFAULT")
                intent.data = Uri.parse(String.format("package:%s", packageName))
                startActivityForResult(intent, PERMISSION_REQUEST_FILES_CODE)
            } catch (e: Exception) {
                // If the app-specific screen cannot be opened, the general all-files-access
                // settings screen is used instead.
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, PERMISSION_REQUEST_FILES_CODE)
            }
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST_FILES_CODE
            )
        }
    }

    /**
     * The third dash-separated part is the code; for example, "supergra-120-abc" gives "abc". The
     * code is sent only when it differs from the stored path_token. If it matches, or the name has
     * fewer than three parts, null is sent.
     */
    private fun getCodeFromPath(name: String) {
        val parts = name.split("-").toTypedArray()
        if (parts.size > 2) {
            if (Prefs.getString("path_token", null) != parts[2]) getActualLink(parts[2])
            else getActualLink(null)
        } else getActualLink(null)
    }

    /**
     * Type 1 shows the network error; any other value shows the site error. finishAffinity then
     * closes this task's activities.
     */
    private fun startErrorActivity(type: Int) {
        val intent = Intent(this, ErrorActivity::class.java)
        intent.putExtra("isFromSplash", false)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        if (type == 1) {
            intent.putExtra("image", R.drawable.network_error)
            intent.putExtra("text", getString(R.string.network_error))
        } else {
            intent.putExtra("image", R.drawable.info_error)
            intent.putExtra("text", getString(R.string.site_error))
        }
        startActivity(intent)
        finishAffinity()
    }

    private fun showStorageRequestDialog() {
        // Skips showing the dialog once the activity is finishing or destroyed, since a dialog
        // cannot attach to a window that is going away.
        if (!isFinishing && !isDestroyed) {
            val alertDialog = AlertDialog.Builder(this).setCancelable(false)
                .setTitle(getString(R.string.dialog_storage_permission_title))
                .setMessage(getString(R.string.dialog_storage_permission_message))
                .setPositiveButton(getString(R.string.dialog_storage_request)) { p, _ ->
                    p.dismiss()
                    requestPermission()
                }.setNegativeButton(getString(R.string.dialog_storage_later)) { p, _ ->
                    p.dismiss()
                    // Choosing "later" continues without storage access and fetches the link with
                    // no code.
                    getActualLink(null)
                }.create()
            alertDialog.show()
            alertDialog.run {
                getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.BLUE)
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.RED)
            }
        }
    }

    /**
     * Starts the link request and swaps in a single observer. On success it deletes the found APK,
     * loads the link, and also loads the activity intent's data URI if there is one. On error it
     * opens the site-error screen.
     */
    fun getLink(args: HashMap<String, String>) {
        viewModel.initActualLink(args)
        viewModel.actualLink.removeObservers(this)
        viewModel.actualLink.observe(this) {

            when (it.status) {
                Status.LOADING -> {
                }

                Status.SUCCESS -> {
                    try {
                        if (file != null) {
                            // A new File is built from the stored path before the exists check and
                            // the delete.
                            val apkFile = File(file?.absolutePath.toString())
                            if (apkFile.exists()) {
                                apkFile.delete()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    lifecycleScope.launch {
                        loadLink(it)
                    }
                    intent.data?.let { uri ->
                        lifecycleScope.launch {
                            loadUri(uri)
                        }
                    }
                }

                Status.ERROR -> {
                    startErrorActivity(2)
                }
            }
        }
    }

    /**
     * Runs fetchActualLink in the lifecycle scope; a null code means no path token is passed.
     */
    fun getActualLink(code: String?) {
        lifecycleScope.launch {
            fetchActualLink(code)
        }
    }

    /**
     * Sends the app version as a multipart form field. Success runs the same apk_version update
     * check as onResume, and an error opens the site-error screen.
     */
    fun subscribeToPush(token: String, userID: String) {
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("appversion", appVersion()).build()
        viewModel.subscribeToPushCurrentUser(token, userID, requestBody)
        viewModel.subscribePushStatus.removeObservers(this)
        viewModel.subscribePushStatus.observe(this) {
            when (it.status) {
                Status.ERROR -> {
                    startErrorActivity(2)
                }

                Status.LOADING -> {

                }

                Status.SUCCESS -> {
                    if (isTimeToUpdate()) {
                        binding.webView.url?.let { url ->
                            getCookieByName(url, "apk_version")?.let { cookie ->
                                updateCookie = cookie
                                detectUpdate(cookie)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the matching APKs on the IO dispatcher and uses the first one whose name contains
     * "supergra". After that, each file after the first list entry is deleted. When the list is
     * empty or nothing matches, the link is fetched with no code.
     */
    private suspend fun getFiles() {
        val files = withContext(Dispatchers.IO) {
            findSupergraApks()
        }
        if (files.isNotEmpty()) {
            val found = files.firstOrNull { it.nameWithoutExtension.contains("supergra") }
            if (found != null) {
                file = found
                getCodeFromPath(found.nameWithoutExtension)
                for (i in 1 until files.size) {
                    val olderApk = files[i]
                    if (olderApk.exists()) {
                        olderApk.delete()
                    }
                }
            } else getActualLink(null)
        } else getActualLink(null)
    }

    /**
     * Sends nothing unless the config enables analytics. A user id from the push overrides the
     * saved one, device_id takes the deviceUUID passed in, and the analytics args are stored as a
     * JSON string.
     */
    private fun sendRequest(
        uuid: String, savedUserId: String?, userIdFromPush: String?, tokenToUse: String, args: HashMap<String, String>
    ) {
        try {
            val config = getConfig()
            if (config?.settings?.sendAnalytic == true) {
                val requestMap = HashMap<String, Any>().apply {
                    put("uuid", uuid)
                    put("type", true)
                    savedUserId?.let { put("user_id", savedUserId) }
                    userIdFromPush?.let { put("user_id", userIdFromPush) }
                    put("device_id", tokenToUse)
                    put("app_version", appVersion())
                    put("country_code", getCountry())
                    put("locale", getLocale())
                    put("os_version", getAndroidVersion())
                    put("device_model", getDevice())
                    put("network_type", getNetwork(this@MainActivity))
                    put("request_data", Gson().toJson(args))
                    put("request_date", getDate())
                }
                viewModel.sendRequest(requestMap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Converts the response data to a JSON tree and then to a string, so null data is sent as the
     * JSON text null. The uuid pairs this response with the request logged by sendRequest.
     */
    private fun sendResponse(uuid: String, it: Resource<MyResponse>) {
        try {
            val config = getConfig()
            if (config?.settings?.sendAnalytic == true) {
                val responseDataJson = Gson().toJsonTree(it.data)
                val responseMap = HashMap<String, Any>().apply {
                    put("uuid", uuid)
                    put("response_data", Gson().toJson(responseDataJson))
                    put("response_date", getDate())
                }
                viewModel.sendResponse(responseMap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the rule's action is handled here, and false for any other action value.
     * "webview" loads the URL with the custom header, "external" opens an ACTION_VIEW intent and
     * can mark the page for refresh, and "open_pdf" opens the URI as a PDF with read permission
     * granted.
     */
    fun handleUrlAction(rule: RedirectData, url: String, uri: Uri, view: WebView): Boolean {
        when (rule.action) {
            "webview" -> {
                view.loadUrl(
                    url, mapOf(
                        "yDcA6cXB5XpRVm5N" to "1"
                    )
                )
                return true
            }

            "external" -> {
                if (rule.refresh) {
                    isNeedToRefreshPage = true
                }
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, uri
                    )
                )
                return true
            }

            "open_pdf" -> {
                val pdfIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                startActivity(pdfIntent)
                return true
            }

        }
        return false
    }

    companion object {
        /**
         * The same code is used for the all-files settings screen and the runtime storage request,
         * so both result handlers check it.
         */
        private const val PERMISSION_REQUEST_FILES_CODE = 1001
    }
}
