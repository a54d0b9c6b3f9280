/*
 * Checks the push service end to end. A message with title, body and data posts one notification
 * whose tap opens MainActivity with link, campaign and player extras. A data-only message still
 * notifies, with an empty title, and a new token is saved under fcm_token.
 */
package supe.rgra.casino

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import supe.rgra.casino.push.MyFirebaseMessagingService
import supe.rgra.casino.ui.MainActivity

class PushTest : AppTest() {
    @Test
    fun pushMessageNotifiesAndItsTapOpensMainActivityWithTheLink() {
        // The service is set up directly and onMessageReceived is called on it, with no start
        // intent.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val message = Bundle().apply {
            putString("title", "Bonus")
            putString("body", "Spin now")
            putString("link", "https://site.example/promo")
            // The campaignUUID and playerUUID data keys are expected to reappear as extra_campaign
            // and extra_player.
            putString("campaignUUID", "spring-bonus")
            putString("playerUUID", "p-1")
        }
        service.onMessageReceived(RemoteMessage(message))

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bonus", shadowOf(notification).contentTitle)
        assertEquals("Spin now", shadowOf(notification).contentText)
        // The PendingIntent's saved Intent is what a tap would send.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://site.example/promo", tap.getStringExtra("extra_link"))
        assertEquals("spring-bonus", tap.getStringExtra("extra_campaign"))
        assertEquals("p-1", tap.getStringExtra("extra_player"))

        // Notifications are cleared so that single() sees only the data-only message's
        // notification.
        val notifications = app.getSystemService(NotificationManager::class.java).apply { cancelAll() }
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("link", "https://site.example/promo") }))
        // Without title or body the message carries no notification part, yet the service still
        // posts one, titled with an empty string.
        assertEquals("", shadowOf(shadowOf(notifications).allNotifications.single()).contentTitle.toString())

        service.onNewToken("token-2")
        assertEquals("token-2", Prefs.getString("fcm_token", null))
    }
}
