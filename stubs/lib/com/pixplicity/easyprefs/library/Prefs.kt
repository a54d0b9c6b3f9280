// Stand-in for the EasyPrefs library (com.pixplicity.easyprefs), which no registry here serves:
// a small replacement backed by the app's SharedPreferences, with only the members the app calls.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var preferences: SharedPreferences

    @JvmStatic
    fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    @JvmStatic
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    @JvmStatic
    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    @JvmStatic
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    @JvmStatic
    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    @JvmStatic
    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    @JvmStatic
    fun remove(key: String) = preferences.edit().remove(key).apply()

    /**
     * Sets Prefs up on the context's preferences file named after its package.
     */
    class Builder {
        private var context: Context? = null

        fun setContext(context: Context) = apply { this.context = context }

        fun build() {
            val context = requireNotNull(context) { "Prefs.Builder needs a context" }
            preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        }
    }
}
