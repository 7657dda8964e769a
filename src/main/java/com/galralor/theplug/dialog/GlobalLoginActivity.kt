/*
 * Runs a small sign-in flow in one activity by showing or hiding Compose dialogs according to
 * three saveable boolean flags. Tapping register on the login dialog swaps it for GDPR consent.
 * Accepting consent moves on to registration. Leaving consent or registration returns to login.
 * Forgot password starts the reset-password activity and leaves the flags unchanged, so login
 * stays visible underneath. A successful login stores its message, which brings up a progress
 * dialog.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.galralor.theplug.ui.theme.ThePlugTheme

/**
 * Standalone [ComponentActivity] hosting the login flow — Login, GDPR consent and
 * Register — as a modal overlay. Switching between the dialogs toggles local state
 * flags; Forgot Password opens [GlobalResetPasswordActivity].
 *
 * All flow state is kept in [rememberSaveable] so it survives configuration changes.
 */
class GlobalLoginActivity : ComponentActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(
                Intent(context, GlobalLoginActivity::class.java).apply {
                    // NEW_TASK is needed because `start` may receive a non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ThePlugTheme(darkTheme = true) {
                // Each transition clears one flag and sets at most one other, so from this initial
                // state at most one of the three flow dialogs is shown.
                var showLogin    by rememberSaveable { mutableStateOf(true) }
                var showGdpr     by rememberSaveable { mutableStateOf(false) }
                var showRegister by rememberSaveable { mutableStateOf(false) }
                // Holds the message from `onLoginSuccess`; while it is non-null the progress
                // dialog is composed.
                var blobUrl      by rememberSaveable { mutableStateOf<String?>(null) }

                // Dismissing login both hides it and finishes the activity, ending the flow.
                if (showLogin) {
                    LoginComposeDialog(
                        onDismiss = { showLogin = false; finish() },
                        onNavigateToRegister = {
                            showLogin = false
                            showGdpr = true
                        },
                        onNavigateToForgotPassword = {
                            GlobalResetPasswordActivity.start(this@GlobalLoginActivity)
                        },
                        onLoginSuccess = { msg -> blobUrl = msg }
                    )
                }

                // Backing out of consent returns to login; accepting advances to registration.
                if (showGdpr) {
                    GdprRegisterComposeDialog(
                        onDismiss = { showGdpr = false; showLogin = true },
                        onAccept = { showGdpr = false; showRegister = true }
                    )
                }

                // Both dismissal and the login link on the register dialog lead back to the login
                // dialog.
                if (showRegister) {
                    RegisterComposeDialog(
                        onDismissRequest = { showRegister = false; showLogin = true },
                        onLoginClick = {
                            showRegister = false
                            showLogin = true
                        }
                    )
                }

                // `onLoginSuccess` does not clear `showLogin`, so this progress dialog is composed
                // alongside the login dialog, with the stored message as its text.
                blobUrl?.let { url ->
                    LogoutProgressDialog(message = url)
                }
            }
        }
    }
}
