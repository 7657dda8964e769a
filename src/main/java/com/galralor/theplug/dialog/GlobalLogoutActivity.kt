package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Standalone [ComponentActivity] that hosts the logout flow as a dialog.
 *
 * Intent extra: [EXTRA_MESSAGE] — the logout message handed over by [start].
 */
class GlobalLogoutActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_MESSAGE = "extra_logout_message"

        /**
         * A null message is stored as a null string extra. NEW_TASK allows callers without an
         * Activity context. CLEAR_TOP drops anything stacked above an existing instance.
         */
        fun start(context: Context, message: String?) {
            context.startActivity(
                Intent(context, GlobalLogoutActivity::class.java).apply {
                    putExtra(EXTRA_MESSAGE, message)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            LogoutConfirmationDialog()
        }
    }
}
