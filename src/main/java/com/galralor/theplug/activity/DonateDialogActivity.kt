/*
 * Shows a Compose donation dialog inside its own activity, which any Context can start through
 * launch. A local state flag keeps the dialog visible. Each button handler either records that the
 * prompt was shown, opens donation, emails support, or saves the "don't show again" preference.
 * Every handler except email support clears the flag and finishes the activity.
 */
package com.galralor.theplug.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.DonateDialog
import com.galralor.theplug.utility.DonateManager

class DonateDialogActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts true so the dialog appears on the first composition; handlers set it false before
        // finishing.
        var showDialog by mutableStateOf(true)

        setContent {
            val onDismiss = {
                showDialog = false
                DonateManager.markDialogAsShown(this)
                finish()
            }

            val onDonate = {
                showDialog = false
                AppController.launchDonateActivity(this)
                DonateManager.markDialogAsShown(this)
                finish()
            }

            // Leaves the dialog and activity open, unlike the other handlers.
            val onEmailSupport = {
                AppController.emailSupport(this)
            }

            // Remembers the user's choice so the donation prompt is not shown again
            val onDontShowAgain = {
                showDialog = false
                AppController.prefs.putBoolean(getString(R.string.key_prompt_donation), true)
                finish()
            }

            DonateDialog(
                showDialog = showDialog,
                onDismiss = onDismiss,
                onDonateClick = onDonate,
                onEmailSupportClick = onEmailSupport,
                onAlreadyDonatedClick = onDontShowAgain
            )
        }
    }

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, DonateDialogActivity::class.java)
            // The caller may pass a non-activity Context, and starting an activity from one
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
