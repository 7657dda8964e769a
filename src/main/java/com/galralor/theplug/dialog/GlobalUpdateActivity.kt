/*
 * Shows a chain of Compose update dialogs in their own activity, driven by three remembered
 * booleans that decide which dialog is visible. Callers launch it through start, which puts the
 * update URL in the intent. onCreate closes the activity at once if that URL is missing. Whether
 * the first dialog is the update prompt or the kill prompt depends on whether
 * AppController.updateKILL equals 1. Each dialog callback clears its own flag and either sets the
 * next flag or finishes the activity, so at most one dialog is open at a time.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galralor.theplug.app.AppController
import com.galralor.theplug.ui.theme.ThePlugTheme

/**
 * Lightweight activity that shows the Compose update dialogs.
 * Hosts: update prompt -> kill prompt (if applicable) -> app update dialog.
 */
class GlobalUpdateActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so the same empty check covers both an absent
        // extra and a blank URL.
        val url = intent.getStringExtra(EXTRA_UPDATE_URL) ?: ""
        if (url.isEmpty()) {
            // Returning before setContent means no UI is ever built for an activity without a URL.
            finish()
            return
        }
        setContent {
            ThePlugTheme(darkTheme = true, dynamicColor = false ) {
                // Exactly one of the first two flags starts true: updateKILL == 1 opens the kill
                // prompt, and any other value, such as 0, opens the update prompt.
                var showUpdatePrompt by remember { mutableStateOf(AppController.updateKILL != 1) }
                var showKillPrompt by remember { mutableStateOf(AppController.updateKILL == 1) }
                var showAppUpdate by remember { mutableStateOf(false) }

                if (showUpdatePrompt) {
                    // Dismissing ends the activity, the kill action switches to the kill prompt,
                    // and the update click opens the app update dialog.
                    UpdatePromptComposeDialog(
                        onDismissRequest = {
                            showUpdatePrompt = false
                            finish()
                        },
                        onKillActionTriggered = {
                            showUpdatePrompt = false
                            showKillPrompt = true
                        },
                        onUpdateClick = {
                            showUpdatePrompt = false
                            showAppUpdate = true
                        }
                    )
                }

                if (showKillPrompt) {
                    // Both callbacks lead to the app update dialog, so dismissing the kill prompt
                    // does not leave the activity.
                    UpdateKillComposeDialog(
                        onDismissRequest = {
                            showKillPrompt = false
                            showAppUpdate = true
                        },
                        onUpdateClick = {
                            showKillPrompt = false
                            showAppUpdate = true
                        }
                    )
                }

                if (showAppUpdate) {
                    // This is the only dialog that receives the URL, and dismissing it is the last
                    // step, which closes the activity.
                    AppUpdateComposeDialog(
                        updateURL = url,
                        onDismissRequest = {
                            showAppUpdate = false
                            finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_UPDATE_URL = "extra_update_url"

        fun start(context: Context, updateUrl: String) {
            val intent = Intent(context, GlobalUpdateActivity::class.java).apply {
                putExtra(EXTRA_UPDATE_URL, updateUrl)
                // NEW_TASK lets a non-Activity context start this activity, and CLEAR_TOP removes
                // activities stacked above an existing instance in the task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        }
    }
}
