/*
 * Shows the account panel as an AlertDialog and draws at most one follow-up dialog over it, chosen
 * by a saved step string. The username and email buttons open their edit dialogs, the password
 * button opens GlobalChangePasswordActivity, and the delete button asks for confirmation first.
 * "Yes" moves the step to "delete", which opens AccountDeletionComposeDialog. Each sub-dialog
 * returns to the panel by setting step back to null, and the panel stays composed underneath the
 * whole time. EmailEditDialog sends the address through userRepository.processEmail and reflects
 * its Loading, Success and Error callbacks in its own state. After a success it closes itself with
 * a delayed Runnable on AppController.handler.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

internal val userEditCloseLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.alert_dialog_close),
        color = MaterialTheme.colorScheme.primary
    )
}

internal val userEditAppNameText: @Composable () -> Unit = {
    Text(stringResource(R.string.app_name), color = Color.White)
}

internal val userEditYesLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.alert_dialog_yes), color = Color.Red)
}

internal val userEditNoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.alert_dialog_no), color = Color.Gray)
}

/**
 * The user panel: change username, email or password, or delete the account (asked once here,
 * then confirmed in AccountDeletionComposeDialog). Close calls onDismiss.
 */
@Composable
fun UserEditOptionComposeDialog(
    onDismiss: () -> Unit
) {
    // Nullable; without an Activity the password button and email submission do nothing.
    val activity = LocalContext.current as? Activity
    // The step shown over the panel: "username", "email", "ask_delete", "delete" or null
    val step = rememberSaveable { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = userEditAppNameText,
        text = {
            Column {
                TextButton(onClick = { step.value = "username" }) { Text(stringResource(R.string.change_username)) }
                TextButton(onClick = { step.value = "email" }) { Text(stringResource(R.string.change_email)) }
                TextButton(onClick = {
                    if (activity != null) {
                        // Starts a separate activity instead of setting a step, so step stays
                        // unchanged and the panel remains open behind it.
                        GlobalChangePasswordActivity.start(activity, activity.getString(R.string.changepassword_extra))
                    }
                }) { Text(stringResource(R.string.change_password)) }
                TextButton(onClick = { step.value = "ask_delete" }) { Text(stringResource(R.string.unplug), color = Color.Red) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = userEditCloseLabel) }
    )

    // Only the branch matching step is composed; null or any other value adds nothing. Because
    // step is saved, the open sub-dialog comes back after recreation.
    when (step.value) {
        "username" -> UsernameEditComposeDialog(onDismissRequest = { step.value = null })
        "email" -> EmailEditDialog(activity, onDismissRequest = { step.value = null })
        "ask_delete" -> AlertDialog(
            onDismissRequest = { step.value = null },
            title = userEditAppNameText,
            text = { Text(stringResource(R.string.sure_to_delete_account)) },
            confirmButton = { TextButton(onClick = { step.value = "delete" }, content = userEditYesLabel) },
            dismissButton = { TextButton(onClick = { step.value = null }, content = userEditNoLabel) }
        )
        "delete" -> AccountDeletionComposeDialog(onDismissRequest = { step.value = null })
    }
}

/**
 * Sends the new email (editemail); the backend's reply is shown under the field and a success
 * closes the step after 2000 ms.
 */
@Composable
private fun EmailEditDialog(activity: Activity?, onDismissRequest: () -> Unit) {
    // Starts with the current account email and is saved across recreation, so edits are kept.
    val email = rememberSaveable { mutableStateOf(AppController.user.email) }
    // Holds a message and a success flag: true shows the message in green, false in red.
    val status = rememberSaveable { mutableStateOf<Pair<String, Boolean>?>(null) }
    // isLoading is set by the repository's Loading callback, not by the click itself.
    val isLoading = remember { mutableStateOf(false) }
    // Keyed on onDismissRequest, so the same Runnable instance is used both to post and to remove
    // the close. A new lambda gives a new Runnable, and the effect below then cleans up the old
    // one.
    val closeRunnable = remember(onDismissRequest) { Runnable { onDismissRequest() } }
    // When this dialog leaves composition, any pending delayed close is cancelled, so
    // onDismissRequest is not called after the dialog is gone.
    DisposableEffect(closeRunnable) {
        onDispose { AppController.handler.removeCallbacks(closeRunnable) }
    }

    // Outside dismissal is ignored while loading; the Cancel button is disabled then as well.
    AlertDialog(
        onDismissRequest = { if (!isLoading.value) onDismissRequest() },
        title = { Text(stringResource(R.string.change_email)) },
        text = {
            Column {
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it; status.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    label = emailAddressLabel,
                    singleLine = true
                )
                status.value?.let { (msg, isSuccess) ->
                    Spacer(Modifier.height(8.dp))
                    Text(msg, color = if (isSuccess) Color(0xFF4CAF50) else Color.Red, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val newEmail = email.value.trim()
                when {
                    // Same order as the reset dialog: empty check first, then connectivity. Both
                    // store a pair with a false flag, so the text shows in red.
                    newEmail.isEmpty() -> status.value = (activity?.getString(R.string.email_empty) ?: "").to(false)
                    !AppController.isNetworkConnected() -> status.value = (activity?.getString(R.string.network_a_must) ?: "").to(false)
                    else -> activity?.let { act ->
                        AppController.handler.removeCallbacks(closeRunnable)
                        // The removeCallbacks just before this call cancels any close scheduled by
                        // an earlier success, so it cannot close the dialog during a new request.
                        AppController.userRepository.processEmail(act, newEmail) { result ->
                            when (result) {
                                is AppController.Companion.NetworkResult.Loading -> { isLoading.value = true; status.value = null }
                                is AppController.Companion.NetworkResult.Success -> {
                                    isLoading.value = false
                                    status.value = result.message.to(true)
                                    // For example, a success at t=0 calls onDismissRequest at
                                    // t=2000 ms, unless the dialog is disposed or another submit
                                    // cancels the close first.
                                    AppController.handler.postDelayed(closeRunnable, 2000)
                                }
                                is AppController.Companion.NetworkResult.Error -> {
                                    isLoading.value = false
                                    // An error leaves the dialog open with the server message in
                                    // red, and the button is usable again.
                                    status.value = result.message.to(false)
                                }
                            }
                        }
                    }
                }
            }, enabled = !isLoading.value) { Text(stringResource(R.string.alert_dialog_change)) }
        },
        dismissButton = { TextButton(onClick = onDismissRequest, enabled = !isLoading.value, content = resetCancelLabel) }
    )
}
