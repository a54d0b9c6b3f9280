/*
 * Acts as the launch screen: it checks connectivity, starts push setup through MyViewModel, and
 * forwards to MainActivity or ErrorActivity depending on the resulting status. Before inflating
 * the layout, ensureLauncherEnabled activates the launcher alias that matches the config's
 * isWinterIcon flag. After a successful setup, checkAndChangeIconSilently repeats that choice with
 * a fresh config read. Link, campaign and player values from an intent are held in fields and
 * copied into the MainActivity intent, while back presses are swallowed.
 */
package supe.rgra.casino.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import supe.rgra.casino.R
import supe.rgra.casino.data.MyViewModel
import supe.rgra.casino.databinding.ActivitySplashBinding
import supe.rgra.casino.utils.Status
import supe.rgra.casino.utils.getConfig
import supe.rgra.casino.utils.isConnected

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    private val viewModel: MyViewModel by viewModel()
    /**
     * Null until an intent carries the matching extra; only non-null values are forwarded.
     */
    private var newLink: String? = null
    private var campaign: String? = null
    private var player: String? = null

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume to hide the navigation bar, draw under the status bar and, from
        // Android 9, extend into the cutout. Any failure is only logged, so the splash flow
        // continues.
        try {
            window?.apply {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.extras?.apply {
            // An intent that has extras but none of these keys resets all three fields to null.
            newLink = getString("linkurl") ?: getString("link")
            campaign = getString("campaignUUID")
            player = getString("playerUUID")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything is shown, so the matching alias is active even when push setup
        // later fails.
        ensureLauncherEnabled()
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // 1 = network error, 2 = site error
        if (isConnected(this)) {
            viewModel.initPush(this)
        } else {
            // When offline, push setup is never started, but the observer below is still
            // registered.
            startErrorActivity(1)
        }
        // Removes only observers owned by this activity, so the next call leaves exactly one.
        viewModel.pushData.removeObservers(this@SplashActivity)
        // The observer fires only once the activity is started, which is after onCreate has
        // finished. So the fields filled by the onNewIntent call below are already set when
        // SUCCESS forwards them. LOADING keeps the splash up.
        viewModel.pushData.observe(this@SplashActivity) {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.ERROR -> {
                    startErrorActivity(2)
                }
                Status.SUCCESS -> {
                    checkAndChangeIconSilently()
                    startMainActivity()
                }
            }
        }
        // The launch intent is not delivered to onNewIntent by itself, so it is passed in here to
        // capture its extras.
        onNewIntent(intent)
    }

    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            // Consumes every back press, so the splash cannot be dismissed while setup runs.
            override fun handleOnBackPressed() {

            }
        }

    private fun startMainActivity() {
        lifecycleScope.launch {
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            newLink?.let {
                intent.putExtra("extra_link", it)
            }
            campaign?.let {
                intent.putExtra("extra_campaign", it)
            }
            player?.let {
                intent.putExtra("extra_player", it)
            }

            startActivity(intent)
            // Removing the splash keeps it off the back stack behind MainActivity.
            finish() // Close SplashActivity
        }
    }

    private fun startErrorActivity(type: Int) {
        lifecycleScope.launch {
            val intent = Intent(this@SplashActivity, ErrorActivity::class.java)
            // Makes back and retry in ErrorActivity relaunch this splash, which repeats the
            // connectivity check and push setup.
            intent.putExtra("isFromSplash", true)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            // Any type other than 1 shows the site error.
            if(type == 1) {
                intent.putExtra("image", R.drawable.network_error)
                intent.putExtra("text", getString(R.string.network_error))
            } else {
                intent.putExtra("image", R.drawable.info_error)
                intent.putExtra("text", getString(R.string.site_error))
            }
            startActivity(intent)
            finish() // Закрываем SplashActivity
        }
    }

    private fun checkAndChangeIconSilently() {
        // A missing config or settings object counts as false and selects the default alias.
        val isWinter = getConfig()?.settings?.isWinterIcon ?: false
        val defaultAlias = ComponentName(packageName, "$packageName.LauncherDefault")
        val winterAlias = ComponentName(packageName, "$packageName.LauncherWinter")

        // An alias never changed at runtime reports COMPONENT_ENABLED_STATE_DEFAULT, which is
        // neither ENABLED nor DISABLED. So on the first call both aliases are written: with
        // isWinter true, winter is enabled and default disabled. A repeat call with the same flag
        // changes nothing.
        if (isWinter) {
            // Меняем на WINTER-скин (новогодний)
            if (packageManager.getComponentEnabledSetting(winterAlias) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(
                    winterAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            if (packageManager.getComponentEnabledSetting(defaultAlias) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(
                    defaultAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        } else {
            // Меняем на DEFAULT-скин (обычный)
            if (packageManager.getComponentEnabledSetting(defaultAlias) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(
                    defaultAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
            if (packageManager.getComponentEnabledSetting(winterAlias) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                packageManager.setComponentEnabledSetting(
                    winterAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }

    /**
     * Checks only the alias that should be active. If it is not explicitly enabled, both aliases
     * are written; otherwise neither is touched, even if the other alias is still enabled.
     */
    private fun ensureLauncherEnabled() {
        val defaultAlias = ComponentName(packageName, "$packageName.LauncherDefault")
        val winterAlias = ComponentName(packageName, "$packageName.LauncherWinter")

        val config = getConfig()
        val isWinter = config?.settings?.isWinterIcon ?: false
        if (isWinter) {
            // Проверяем состояние: если winterAlias не включен, значит меняем местами
            if (packageManager.getComponentEnabledSetting(winterAlias) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(
                    winterAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    defaultAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        } else {
            val state = packageManager.getComponentEnabledSetting(defaultAlias)
            if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(
                    defaultAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                packageManager.setComponentEnabledSetting(
                    winterAlias,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }

}
