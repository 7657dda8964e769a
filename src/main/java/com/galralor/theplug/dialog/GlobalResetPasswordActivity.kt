/*
 * Shows ResetPasswordComposeDialog in its own dark-themed activity, started without extras.
 * Dismissing the dialog finishes the activity, while a sent password starts GlobalLoginActivity.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galralor.theplug.ui.theme.ThePlugTheme

class GlobalResetPasswordActivity : ComponentActivity() {

    companion object {
        /**
         * Uses the same NEW_TASK and CLEAR_TOP flags as the other dialog activities, so a
         * non-Activity Context can call it.
         */
        fun start(context: Context) {
            val intent = Intent(context, GlobalResetPasswordActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ThePlugTheme(darkTheme = true) {
                ResetPasswordComposeDialog(
                    onDismiss = {
                        // Closes this activity and drops back into whatever screen triggered it
                        finish()
                    },
                    onPasswordSent = {
                        // Hands off the flow to the Login Activity
                        GlobalLoginActivity.start(this)
                    }
                )
            }
        }
    }
}
