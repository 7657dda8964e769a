/*
 * Wraps the app's default SharedPreferences with typed reads and writes. Each write commits on the
 * calling thread, and each read returns a fixed default when the key is missing.
 */
package com.galralor.theplug.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class DefaultPrefs(context: Context) {
    private val defaultSharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun putString(key: String, value: String){
        val editor = defaultSharedPrefs.edit()
        editor.putString(key, value)
        // commit writes to disk synchronously and blocks the caller. Its success result is
        // ignored.
        editor.commit()
    }
    fun getString(key: String): String {
        // A missing key gives "". Appending "" turns the platform type into a non-null Kotlin
        // String.
        return defaultSharedPrefs.getString(key, "")+""
    }

    fun putInt(key: String, value: Int) {
        val editor = defaultSharedPrefs.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    fun getInt(key: String): Int {
        return defaultSharedPrefs.getInt(key, 0)
    }

    fun putBoolean(key: String, value: Boolean) {
        val editor = defaultSharedPrefs.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }
    fun getBooleanFalse(key: String): Boolean {
        return defaultSharedPrefs.getBoolean(key, false)
    }

    fun getBooleanTrue(key: String): Boolean {
        return defaultSharedPrefs.getBoolean(key, true)
    }

    fun clearDefaultPref() {
        val editor = defaultSharedPrefs.edit()
        // This removes every key in the default preferences file, including keys written
        // elsewhere, not only those written through this class.
        editor.clear()
        editor.commit()
    }
}
