package supe.rgra.casino.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await
import supe.rgra.casino.network.AppConfig

/**
 * The config that the backend answered at the last launch, or null when none is stored.
 */
fun getConfig(): AppConfig? =
    Prefs.getString("config", null)?.let { Gson().fromJson(it, AppConfig::class.java) }

/**
 * True when the update dialog was never answered, or was answered a day or more ago.
 */
fun isTimeToUpdate(): Boolean {
    val lastSeen = Prefs.getLong("last_seen_time", 0L)
    return lastSeen == 0L || System.currentTimeMillis() - lastSeen >= TimeUnit.DAYS.toMillis(1)
}

/**
 * The push token of this install, which the backend knows the device by.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun getDeviceUUID(context: Context): String = FirebaseMessaging.getInstance().token.await()

fun generateUUID(): String = UUID.randomUUID().toString()

/**
 * The manifest's versionName.
 */
fun appVersion(): String = "5.36.19"

fun getCodeVersion(context: Context): Long =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

fun getCountry(): String = Locale.getDefault().country

fun getLocale(): String = Locale.getDefault().language

fun getAndroidVersion(): String = Build.VERSION.RELEASE

fun getDevice(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

fun getDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

private fun activeCapabilities(context: Context): NetworkCapabilities? {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.getNetworkCapabilities(manager.activeNetwork)
}

fun getNetwork(context: Context): String {
    val capabilities = activeCapabilities(context) ?: return "none"
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
    }
}

fun isConnected(context: Context): Boolean =
    activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
