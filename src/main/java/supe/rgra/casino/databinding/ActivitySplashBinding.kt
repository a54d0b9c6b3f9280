package supe.rgra.casino.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import supe.rgra.casino.R

/**
 * View binding for layout/activity_splash.xml, in the form the Android build generates.
 */
class ActivitySplashBinding private constructor(val root: FrameLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as FrameLayout)
    }
}
