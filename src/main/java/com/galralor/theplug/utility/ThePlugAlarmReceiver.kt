/*
 * Reads a string extra, keyed by the alarm_string resource, from a broadcast. It then either stops
 * ThePlugService or resets the download count in AppController.prefs.
 */
package com.galralor.theplug.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.ThePlugService

class ThePlugAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // No extras or a missing value gives null, which matches neither branch.
        val message = bundle?.get(context.getString(R.string.alarm_string)) as String?
        if (message != null && message == "ThePlugService:") {
            // A failed stop is printed and swallowed, so onReceive still returns normally.
            try {
                context.stopService(Intent(context, ThePlugService::class.java))
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        }
        if (message != null && message == downloadAlarmKey) {
            AppController.prefs.resetDownloadCount()
        }
    }

    companion object {

        const val ALARM_CODE = 101
        /**
         * This is a var, so the second check compares against whatever value it holds when the
         * broadcast arrives.
         */
        var downloadAlarmKey = "DownloadCount"

    }
}
