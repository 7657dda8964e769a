/*
 * Shows a confirmation dialog for deleting the user's account; confirming calls
 * AppController.deleteUSER with the hosting Activity. The request's callback drives one loading
 * flag: Loading sets it, while Success and Error clear it, and Success also closes the dialog
 * through onDismissRequest. While the flag is set, both buttons are disabled and the confirm
 * button shows a spinner in place of its label.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * onDismissRequest is called in three cases: by the cancel button, by back presses or outside taps
 * when not loading, and after a successful deletion.
 */
@Composable
fun AccountDeletionComposeDialog(
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    // If the context is not an Activity, activity is null and the confirm button does nothing: no
    // request is sent and the flag stays false.
    val activity = context as? Activity // Cast the context

    // A state to indicate if the network request is in progress
    val isLoadingState = remember { mutableStateOf(false) }

    // Back presses and outside taps are ignored while loading, so the dialog stays up until the
    // request reports Success or Error or a configuration change restarts the flag false.
    AlertDialog(
        onDismissRequest = {
            if (!isLoadingState.value) { // Allow dismissal only if not loading
                onDismissRequest()
            }
        },
        title = ComposableSingletonsAccountDeletionComposeDialog.titleText,
        text = ComposableSingletonsAccountDeletionComposeDialog.cannotBeUndoneText,
        confirmButton = {
            Button(
                onClick = {
                    if (activity != null) {
                        // The button is disabled only once the callback delivers Loading, so
                        // repeat presses before that arrive are not blocked here.
                        AppController.deleteUSER(activity) { networkResult ->
                            when (networkResult) {
                                is AppController.Companion.NetworkResult.Loading -> {
                                    isLoadingState.value = true
                                }
                                is AppController.Companion.NetworkResult.Success -> {
                                    isLoadingState.value = false
                                    // The flag is cleared before dismissal, so if the caller keeps
                                    // the dialog on screen, its buttons work again.
                                    onDismissRequest() // Dismiss on success
                                }
                                is AppController.Companion.NetworkResult.Error -> {
                                    // On Error the dialog stays open with both buttons enabled
                                    // again, so the user can retry or cancel; no error text is
                                    // shown here.
                                    isLoadingState.value = false
                                }
                            }
                        }
                    }
                },
                enabled = !isLoadingState.value, // Disable button when loading
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Red,
                    contentColor = Color.White
                )
            ) {
                if (isLoadingState.value) {
                    // Sized at 16 dp with a 2 dp stroke, so it sits inside the button where the
                    // label normally is.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(stringResource(R.string.alert_dialog_proceed))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onDismissRequest()
                },
                enabled = !isLoadingState.value, // Disable button when loading
                content = ComposableSingletonsAccountDeletionComposeDialog.cancelButtonText
            )
        }
    )
}
