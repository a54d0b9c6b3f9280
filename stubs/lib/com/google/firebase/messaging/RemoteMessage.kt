// Stand-in for the push client's message (com.google.firebase.messaging): built from a Bundle,
// whose "title" and "body" make the notification and whose other string entries make the data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> = bundle.keySet()
        .filter { it != TITLE && it != BODY }
        .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? =
        if (bundle.containsKey(TITLE) || bundle.containsKey(BODY)) Notification(bundle.getString(TITLE), bundle.getString(BODY))
        else null

    class Notification(val title: String?, val body: String?)

    private companion object {
        const val TITLE = "title"
        const val BODY = "body"
    }
}
