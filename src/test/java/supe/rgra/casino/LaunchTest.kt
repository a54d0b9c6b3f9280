/*
 * Drives the launch path from the launcher alias through SplashActivity against the test backend,
 * and checks where the splash sends the user. A good launch goes to MainActivity with the push
 * extras renamed; a failed one goes to ErrorActivity, with a message that tells offline apart from
 * a backend failure. The tests also check that the push token and language reach the backend, that
 * the config is stored, and that isWinterIcon enables one launcher alias and disables the other.
 */
package supe.rgra.casino

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import com.google.gson.JsonObject
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import supe.rgra.casino.ui.ErrorActivity
import supe.rgra.casino.ui.MainActivity
import supe.rgra.casino.ui.SplashActivity

class LaunchTest : AppTest() {
    /**
     * Starts a splash the way the launcher does, lets the caller add extras, and returns the first
     * intent the splash starts.
     */
    private fun launch(extras: Intent.() -> Unit = {}): Intent {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher.apply(extras)).setup().get()
        // The splash finishes its work asynchronously, so the main looper is run until some
        // activity start is recorded; peek leaves that intent for the next line to take.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launcherAliasStartsSplashThatRegistersPushAndOpensTheSite() {
        // The component that answers the launcher intent must be the alias, whose target is
        // SplashActivity.
        val alias = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        )!!.activityInfo
        assertEquals("supe.rgra.casino.LauncherDefault", alias.name)
        assertEquals(SplashActivity::class.java.name, alias.targetActivity)

        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Exactly one push registration must reach the backend, and it must carry the device's
        // language code.
        assertEquals(app.resources.configuration.locales[0].language, backend.pushTokens.values.single())
        assertTrue(Prefs.getString("config", null)!!.contains("https://site.example/api/app/"))

        // With storage access granted, MainActivity loads the page without showing the storage
        // dialog.
        grantStorage()
        val main = startMain(next).get()
        waitUntil { loaded(main) != null }
        assertEquals("https://site.example/", loaded(main))
    }

    @Test
    fun pushExtrasOfTheLaunchGoToMainActivity() {
        // The push keys link, campaignUUID and playerUUID must arrive as extra_link,
        // extra_campaign and extra_player.
        val next = launch {
            putExtra("link", "https://site.example/news")
            putExtra("campaignUUID", "spring-bonus")
            putExtra("playerUUID", "p-1")
        }
        assertEquals("https://site.example/news", next.getStringExtra("extra_link"))
        assertEquals("spring-bonus", next.getStringExtra("extra_campaign"))
        assertEquals("p-1", next.getStringExtra("extra_player"))
    }

    @Test
    fun offlineOrBackendErrorOpensTheErrorScreen() {
        // Offline, the splash must open the error screen with network_error and its drawable.
        setOnline(false)
        var next = launch()
        assertEquals(ErrorActivity::class.java.name, next.component!!.className)
        assertEquals(app.getString(R.string.network_error), next.getStringExtra("text"))
        assertEquals(R.drawable.network_error, next.getIntExtra("image", 0))

        setOnline(true)
        // With the network up but the server stopped, the call fails, and the splash shows
        // site_error instead, so the two causes stay distinct.
        backend.stop()
        next = launch()
        assertEquals(ErrorActivity::class.java.name, next.component!!.className)
        assertEquals(app.getString(R.string.site_error), next.getStringExtra("text"))
        assertTrue(next.getBooleanExtra("isFromSplash", false))
    }

    @Test
    fun winterIconSettingSwitchesTheLauncherAlias() {
        val winter = ComponentName(app, "supe.rgra.casino.LauncherWinter")
        val default = ComponentName(app, "supe.rgra.casino.LauncherDefault")
        // The backend's config object is edited in place, so the next launch receives the changed
        // isWinterIcon.
        val settings = backend.config["settings"] as JsonObject

        settings.addProperty("isWinterIcon", true)
        launch()
        // After each launch exactly one alias is enabled, and setting the flag back restores the
        // default.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(winter))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(default))

        settings.addProperty("isWinterIcon", false)
        launch()
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(default))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(winter))
    }
}
