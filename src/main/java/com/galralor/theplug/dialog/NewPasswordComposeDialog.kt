package com.galralor.theplug.dialog

import androidx.compose.runtime.Composable

/**
 * Sets a new password for the signed-in user without asking for the old one. eValue is the key
 * handed to completeLogin (new_pass_key clears the server's flags).
 */
@Composable
fun NewPasswordComposeDialog(
    eValue: String,
    onDismiss: () -> Unit
) {
    PasswordComposeDialog(key = eValue, askOldPassword = false, onDismiss = onDismiss)
}
