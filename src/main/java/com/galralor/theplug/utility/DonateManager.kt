/*
 * Decides when to ask the user for a donation, using a launch counter and a last-prompt timestamp
 * kept in a private preferences file, plus an app-wide opt-out flag. Each check counts as one
 * launch, and markDialogAsShown restarts both measures.
 */
package com.galralor.theplug.utility

import android.content.Context
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

object DonateManager {
    private const val PREFS_NAME = "donate_prefs"
    private const val KEY_LAUNCH_COUNT = "launch_count"
    private const val KEY_LAST_PROMPT_TIME = "last_prompt_time"

    private const val LAUNCH_THRESHOLD = 10
    /**
     * 604,800,000 milliseconds.
     */
    private const val DAYS_THRESHOLD = 7L * 24L * 60L * 60L * 1000L // 7 days

    fun shouldShowDonateDialog(context: Context): Boolean {
        // An opted-out user is never prompted, and no launch is counted.
        if (AppController.prefs.getBoolean(context.getString(R.string.key_prompt_donation), false)) return false

        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        val lastPromptTime = sharedPreferences.getLong(KEY_LAST_PROMPT_TIME, 0L)


        var launchCount = sharedPreferences.getInt(KEY_LAUNCH_COUNT, 0)
        // The increment is saved before the time check, so launches keep accumulating during the
        // waiting week.
        launchCount++

        sharedPreferences.edit().apply {
            putInt(KEY_LAUNCH_COUNT, launchCount)
            apply()
        }


        val timeSinceLastPrompt = currentTime - lastPromptTime
        // A missing timestamp reads as 0, so before any prompt only the launch count matters, and
        // the tenth counted call returns true.
        if (timeSinceLastPrompt < DAYS_THRESHOLD) {
            return false
        }

        // Check if launch count threshold is met
        return launchCount >= LAUNCH_THRESHOLD
    }

    fun markDialogAsShown(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putLong(KEY_LAST_PROMPT_TIME, System.currentTimeMillis())
            putInt(KEY_LAUNCH_COUNT, 0) // Reset the counter after showing the dialog
            apply()
        }
    }
}
