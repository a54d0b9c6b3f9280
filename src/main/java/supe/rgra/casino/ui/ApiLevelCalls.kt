/*
 * Static wrappers for platform calls: one builds a notification channel, one sets a window's
 * display-cutout layout mode, and one does nothing.
 */
package supe.rgra.casino.ui

import android.app.NotificationChannel
import android.view.WindowManager

object ApiLevelCalls {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, mode: Int) {
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
