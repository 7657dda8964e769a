/*
 * Shows NewPasswordComposeDialog as its own dark-themed screen: start puts one string into the
 * intent, onCreate reads it back and passes it to the dialog, and the dialog's dismiss callback
 * finishes the activity.
 */
package com.galralor.theplug.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galralor.theplug.ui.theme.ThePlugTheme

class GlobalNewPasswordActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_CONFIG_VALUE = "extra_config_value"

        /**
         * NEW_TASK lets callers start this from a non-Activity Context, and CLEAR_TOP closes any
         * screens above an instance already in the task.
         */
        fun start(context: Context, eValue: String) {
            val intent = Intent(context, GlobalNewPasswordActivity::class.java).apply {
                putExtra(EXTRA_CONFIG_VALUE, eValue)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so the dialog always gets a non-null value.
        val eValue = intent.getStringExtra(EXTRA_CONFIG_VALUE) ?: ""

        setContent {
            ThePlugTheme(darkTheme = true) {
                NewPasswordComposeDialog(eValue = eValue) {
                    // Closes this separate window and drops you back onto your underlying screen
                    finish()
                }
            }
        }
    }
}
