// Stand-in for the push client's entry point (com.google.firebase.messaging), which needs Google's
// servers: the token is this install's own id, made once and kept in SharedPreferences.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("push_client", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
