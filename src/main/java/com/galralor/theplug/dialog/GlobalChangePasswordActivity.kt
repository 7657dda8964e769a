/*
 * Opens a standalone activity that shows the change-password Compose dialog, handing it one string
 * through an intent extra. `start` stores the value under a private key and launches with new-task
 * and clear-top flags. `onCreate` reads the value back, falls back to an empty string, and renders
 * the dialog in the dark theme. Dismissing the dialog finishes the activity.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galralor.theplug.ui.theme.ThePlugTheme

/**
 * Standalone [ComponentActivity] hosting the Change Password screen as a dialog.
 *
 * Intent extra: [EXTRA_CONFIG_VALUE] — the value passed through to
 * [ChangePasswordComposeDialog]; an empty string when absent.
 */
class GlobalChangePasswordActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_CONFIG_VALUE = "extra_config_value"

        fun start(context: Context, value: String) {
            context.startActivity(
                Intent(context, GlobalChangePasswordActivity::class.java).apply {
                    putExtra(EXTRA_CONFIG_VALUE, value)
                    // NEW_TASK lets callers pass a non-Activity context such as the application
                    // context, which Android requires for launching an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `getStringExtra` returns null when the extra was never put, so the dialog always
        // receives a non-null string.
        val configValue = intent.getStringExtra(EXTRA_CONFIG_VALUE) ?: ""

        setContent {
            ThePlugTheme(darkTheme = true) {
                // Dismissal calls `finish()`, so closing the dialog closes the whole activity.
                ChangePasswordComposeDialog(
                    value = configValue,
                    onDismiss = { finish() }
                )
            }
        }
    }
}
