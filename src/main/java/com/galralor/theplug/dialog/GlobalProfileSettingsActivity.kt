/*
 * Hosts one of two dark-themed dialogs in a standalone activity, chosen by a mode string: start
 * stores the mode and an email in the intent, and onCreate reads them back to pick either the
 * reauthentication dialog or the panel dialog. Either dialog closes the activity through its
 * dismiss callback.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galralor.theplug.ui.theme.ThePlugTheme

class GlobalProfileSettingsActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_SCREEN_MODE = "extra_screen_mode"
        private const val EXTRA_EMAIL_KEY = "extra_email_key"

        const val MODE_PANEL = "mode_panel_dashboard"
        const val MODE_REAUTH = "mode_reauthentication"

        /**
         * email defaults to empty so panel callers can leave it out, and only the reauthentication
         * dialog reads it.
         */
        fun start(context: Context, mode: String, email: String = "") {
            val intent = Intent(context, GlobalProfileSettingsActivity::class.java).apply {
                putExtra(EXTRA_SCREEN_MODE, mode)
                putExtra(EXTRA_EMAIL_KEY, email)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read which mode was requested and the passed email value
        val screenMode = intent.getStringExtra(EXTRA_SCREEN_MODE) ?: MODE_PANEL
        val passedEmail = intent.getStringExtra(EXTRA_EMAIL_KEY) ?: ""

        setContent {
            ThePlugTheme(darkTheme = true) {
                // Any mode other than MODE_REAUTH falls through to the panel, including a missing
                // or misspelled one; for example, start(ctx, "x") shows
                // UserEditOptionComposeDialog.
                if (screenMode == MODE_REAUTH) {
                    LoginUserEditComposeDialog(email = passedEmail) {
                        // Closes the Reauth window completely when finished
                        finish()
                    }
                } else {
                    UserEditOptionComposeDialog(
                        onDismiss = { finish() } // Closes the entire window
                    )
                }
            }
        }
    }
}
