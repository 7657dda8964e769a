/*
 * Supplies the register dialog's field labels and button captions as stored composable lambdas, so
 * the dialog can pass them straight into text-field label and button content slots.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/**
 * The three field labels share plain gray, hardcoded English text.
 */
internal val UsernameLabel: @Composable () -> Unit = { Text("Username", color = Color.Gray) }

internal val EmailAddressLabel: @Composable () -> Unit = { Text("Email Address", color = Color.Gray) }

internal val PasswordLabel: @Composable () -> Unit = { Text("Password", color = Color.Gray) }

/**
 * Reads the primary color and bodyMedium style from the current MaterialTheme, so it follows
 * whichever theme wraps the dialog.
 */
internal val LoginPromptButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        "Already have an account? Login",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The close caption comes from the shared string resource, dimmed to gray.
 */
internal val RegisterCloseButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.alert_dialog_close), color = Color.Gray) }
