/*
 * Turns incoming FCM messages into tappable system notifications that open MainActivity.
 * onMessageReceived takes the link, campaign and player values from the data payload and passes
 * them, with the notification title and body, to sendNotification. sendNotification packs them as
 * extras into an activity Intent, wraps it in a PendingIntent chosen by API level, and posts it.
 * One millisecond-derived requestID is used as both the PendingIntent request code and the
 * notification id, so each message gets its own notification and its own extras. onNewToken only
 * stores the latest registration token in Prefs.
 */
package supe.rgra.casino.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pixplicity.easyprefs.library.Prefs
import supe.rgra.casino.R
import supe.rgra.casino.ui.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Logcat tag
         */
        private const val TAG = "MyFirebaseMsgService"
    }

    override fun onNewToken(token: String) {
        // Overwrites any earlier token under the same key; nothing else is done with it here.
        Prefs.putString("fcm_token", token)
    }


    /**
     * Receiving the message
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // "linkurl" takes priority and "link" is read only when "linkurl" is absent; link stays
        // null if neither is sent. SplashActivity reads the same two keys in the same order.
        var link: String? = remoteMessage.data["linkurl"]
        if(link == null){
            link = remoteMessage.data["link"]
        }
        val campaignUUID = remoteMessage.data["campaignUUID"]
        val playerUUID = remoteMessage.data["playerUUID"]
        // A message without a notification part still produces a notification, with an empty title
        // and empty text.
        sendNotification(remoteMessage.notification?.title.orEmpty(), remoteMessage.notification?.body.orEmpty(), link, campaignUUID, playerUUID)
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body
     */
    private fun sendNotification(
        title: String,
        messageBody: String,
        link: String?,
        campaignUUID: String?,
        playerUUID: String?
    ) {
        val channelId = getString(R.string.default_notification_channel_id)
        // Truncating the millisecond clock to Int gives different ids to messages that arrive in
        // different milliseconds. Two messages in the same millisecond share an id, and the later
        // notification replaces the earlier one.
        val requestID = System.currentTimeMillis().toInt()
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, activities above it are cleared. If it is on
        // top, that existing instance receives this intent instead of a new one being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("extra_link", link)
        intent.putExtra("extra_campaign", campaignUUID)
        intent.putExtra("extra_player", playerUUID)

        // From Android 12 every PendingIntent must declare its mutability, so that path adds
        // FLAG_IMMUTABLE. In both paths FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent
        // with the same request code already exists.
        val pendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getNotificationPendingIntent(intent, requestID)
        else getNotificationPendingIntentPreS(intent, requestID)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setColor(ContextCompat.getColor(this, R.color.mainColor))
            .setContentTitle(title)
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =  getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Since android Oreo notification channel is needed.
            val channel = NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel whose id already exists leaves it in place, so this call can run
            // on every message.
            notificationManager.createNotificationChannel(channel)
            notificationManager.notify(requestID, notificationBuilder.build())
        }
        else {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(requestID, notificationBuilder.build())
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun getNotificationPendingIntent(intent: Intent, requestID: Int): PendingIntent{
        return PendingIntent.getActivity(
            this, requestID, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getNotificationPendingIntentPreS(intent: Intent, requestID: Int): PendingIntent{
        return PendingIntent.getActivity(
            this, requestID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
