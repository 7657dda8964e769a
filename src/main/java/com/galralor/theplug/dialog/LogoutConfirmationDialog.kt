/*
 * Shows either the yes/no alert or, once logout has begun, the progress dialog. One progress state
 * decides which, and logoutUser's callback sets it. Every way out ends by finishing the hosting
 * activity.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * Asks before logging out. Yes logs out through AppController.logoutUser and shows its progress
 * message until it is done, then finishes the hosting activity; No finishes it at once.
 */
@Composable
fun LogoutConfirmationDialog() {
    // Without an Activity to finish, nothing is drawn.
    val activity = LocalContext.current as? Activity ?: return
    val progress = remember { mutableStateOf<String?>(null) }

    // A non-null message replaces the alert with LogoutProgressDialog.
    val message = progress.value
    if (message != null) {
        LogoutProgressDialog(message = message)
        return
    }
    AlertDialog(
        onDismissRequest = { activity.finish() },
        title = { Text(stringResource(R.string.btn_logout)) },
        confirmButton = {
            TextButton(onClick = {
                AppController.logoutUser(activity, activity.getString(R.string.logout_extra)) { shown ->
                    progress.value = shown
                    // The callback hands back null when logout is done, and only then is the
                    // activity finished.
                    if (shown == null) activity.finish()
                }
            }, content = userEditYesLabel)
        },
        dismissButton = { TextButton(onClick = { activity.finish() }, content = userEditNoLabel) }
    )
}
