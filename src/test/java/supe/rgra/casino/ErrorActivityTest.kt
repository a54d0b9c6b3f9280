/*
 * Checks the error screen built from the extras the splash and main screens send. The screen must
 * show the given text and drawable, and every way out must start the screen that isFromSplash
 * selects.
 */
package supe.rgra.casino

import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import supe.rgra.casino.ui.ErrorActivity
import supe.rgra.casino.ui.MainActivity
import supe.rgra.casino.ui.SplashActivity

class ErrorActivityTest : AppTest() {
    /**
     * Builds a new ErrorActivity on each call with the network_error text and image, the same pair
     * LaunchTest expects the splash to send when offline.
     */
    private fun errorScreen(fromSplash: Boolean) = Robolectric.buildActivity(
        ErrorActivity::class.java,
        Intent(app, ErrorActivity::class.java)
            .putExtra("isFromSplash", fromSplash)
            .putExtra("image", R.drawable.network_error)
            .putExtra("text", app.getString(R.string.network_error))
    ).setup().get()

    /**
     * nextStartedActivity consumes the intent, so each call reads the next screen that was
     * started.
     */
    private fun ErrorActivity.startedScreen() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun errorScreenShowsItsMessageAndLeadsBackWhereItCameFrom() {
        var screen = errorScreen(fromSplash = true)
        assertEquals(app.getString(R.string.network_error), screen.findViewById<TextView>(R.id.text).text)
        assertEquals(R.drawable.network_error, shadowOf(screen.findViewById<ImageView>(R.id.img).drawable).createdFromResId)
        // Coming from the splash, retry restarts the splash and finishes this screen.
        screen.findViewById<Button>(R.id.retryBtn).performClick()
        assertEquals(SplashActivity::class.java.name, screen.startedScreen())
        assertTrue(screen.isFinishing)

        screen = errorScreen(fromSplash = false)
        // The toolbar's navigation button is its only ImageButton; single() fails if there are
        // none or several.
        screen.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        assertEquals(MainActivity::class.java.name, screen.startedScreen())
        // Not coming from the splash, back and the navigation button both start MainActivity, and
        // each press starts it anew.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity::class.java.name, screen.startedScreen())
    }
}
