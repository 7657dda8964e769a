/*
 * Shows a scrollable privacy statement with Accept and Reject. Accept calls only onAccept, while
 * Reject and any dismiss request both call onDismiss.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * The privacy statement a new user must accept before the register form opens. Reject and a
 * dismiss both call onDismiss.
 */
@Composable
fun GdprRegisterComposeDialog(
    onDismiss: () -> Unit,
    onAccept: () -> Unit
) {
    // Needed because eulaGDPRString takes a Context.
    val context = LocalContext.current
    // No containerColor is set, so this dialog uses the default background, unlike the other
    // dialogs here, which pass a dark one.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = PrivacyStatementTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // First the statement from eulaGDPRString in light gray, then the eula_gdpr string
                // in white below it.
                Text(AppController.eulaGDPRString(context), color = Color.LightGray)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.eula_gdpr), color = Color.White)
            }
        },
        confirmButton = {
            TextButton(onClick = onAccept) { Text(stringResource(R.string.alert_dialog_accept)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.alert_dialog_reject), color = Color.Gray) }
        }
    )
}
