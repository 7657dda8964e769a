/*
 * Shows a dialog that lets the current user change their username: the text field starts from the
 * stored username, and the Change button checks the trimmed input on the device before passing it
 * to `userRepository.processUsername`. Three pieces of state drive the screen: `username`,
 * `status` and `isLoading`. `status` holds a message and a success flag, and the repository's
 * Loading, Success and Error results set it together with `isLoading`. While `isLoading` is true,
 * the field, both buttons and back press are disabled. After a success, a shared Runnable on
 * `AppController.handler` closes the dialog 2000 ms later. That Runnable is removed on dispose and
 * again before each new submit.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

@Composable
fun UsernameEditComposeDialog(
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    // `activity` is null when the context is not an Activity. Every message lookup and the submit
    // path go through it, so a validation failure then shows an empty red message and a valid
    // submit does nothing.
    val activity = context as? Activity

    // rememberSaveable keeps the typed name and message across configuration changes; the loading
    // flag restarts false. The field starts from the current user's username.
    val username = rememberSaveable {
        mutableStateOf(AppController.userRepository.getUser.username)
    }
    // A null pair means no message row is drawn. Otherwise `first` is the text and `second` picks
    // green for success or red for error.
    val status = rememberSaveable {
        mutableStateOf<Pair<String, Boolean>?>(null)
    }
    val isLoading = remember {
        mutableStateOf(false)
    }

    // Outside taps never close the dialog, and this guard also ignores any dismiss request while a
    // submit is in flight, until a configuration change restarts the flag false.
    val dismiss = remember(isLoading, onDismissRequest) {
        {
            if (!isLoading.value) onDismissRequest()
        }
    }

    // The delayed close after a success; it is dropped when the dialog leaves composition or a
    // new submit starts.
    val closeAfterSuccess = remember(onDismissRequest) { Runnable { onDismissRequest() } }
    // The effect is keyed on the Runnable. If `onDismissRequest` changes, a new Runnable is made,
    // and disposing the old effect removes any close still queued for the old one.
    DisposableEffect(closeAfterSuccess) {
        onDispose { AppController.handler.removeCallbacks(closeAfterSuccess) }
    }

    // `dismissOnBackPress` is read during composition, so back press works again as soon as a
    // result sets `isLoading` to false.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = !isLoading.value,
            dismissOnClickOutside = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1E1E1E)
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.change_username),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                OutlinedTextField(
                    value = username.value,
                    onValueChange = remember(username, status) {
                        {
                            username.value = it
                            if (status.value != null) status.value = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    label = UsernameEditComposeDialogSingletons.usernameLabel,
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray
                    )
                )

                // The pair is destructured into text and flag, and the spacer is only added when
                // there is a message, so the layout does not reserve room for an empty row.
                status.value?.let { (msg, isSuccess) ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = msg,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        color = if (isSuccess) Color(0xFF4CAF50) else Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel calls `onDismissRequest` directly rather than `dismiss`. Because the
                    // button is disabled while loading, it cannot close the dialog mid-request
                    // either.
                    TextButton(
                        onClick = onDismissRequest,
                        enabled = !isLoading.value,
                        content = UsernameEditComposeDialogSingletons.cancelLabel
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    // Checks run in a fixed order: empty, too short, offline, then submit. Only
                    // the first failing check sets the message. Because the network is checked
                    // last, someone offline still sees input errors first.
                    val processSubmit =
                        remember(username, status, activity, isLoading, onDismissRequest, closeAfterSuccess) {
                            {
                                // The checks use the trimmed text, so "   " counts as empty. " ab
                                // cd " becomes "ab cd", length 5, and passes the length check. The
                                // untrimmed text stays in the field.
                                val name = username.value.trim()
                                when {
                                    name.isEmpty() -> {
                                        status.value =
                                            (activity?.getString(R.string.username_empty)
                                                ?: "")
                                                .to(false)
                                    }

                                    // usernames need at least 5 characters
                                    name.length <= 4 -> {
                                        status.value =
                                            (activity?.getString(R.string.username_minimum_5)
                                                ?: "")
                                                .to(false)
                                    }

                                    !AppController.isNetworkConnected() -> {
                                        status.value =
                                            (activity?.getString(R.string.network_a_must)
                                                ?: "")
                                                .to(false)
                                    }

                                    else -> {
                                        // Three steps happen before the request is sent. First, a
                                        // close left over from an earlier success is cancelled, so
                                        // it cannot dismiss the dialog during this request. Then
                                        // loading starts, and the old message is cleared.
                                        activity?.let { act ->
                                            AppController.handler.removeCallbacks(closeAfterSuccess)
                                            isLoading.value = true
                                            status.value = null

                                            // The result lambda updates the same state objects the
                                            // UI reads, so each result triggers a recomposition.
                                            AppController.userRepository.processUsername(
                                                activity = act,
                                                username = name
                                            ) { result ->
                                                when (result) {

                                                    is AppController.Companion.NetworkResult.Loading -> {
                                                        // Each Loading result keeps the controls disabled.
                                                        isLoading.value = true
                                                    }

                                                    is AppController.Companion.NetworkResult.Success -> {
                                                        isLoading.value = false
                                                        // On success, the repository's message is shown in
                                                        // green and the controls are enabled again, so
                                                        // during the 2000 ms wait the user can edit or
                                                        // submit again. A new submit removes the pending
                                                        // close first.
                                                        status.value = result.message.to(true)

                                                        // `postDelayed` takes milliseconds, so the success
                                                        // message stays visible for two seconds before
                                                        // `onDismissRequest` runs.
                                                        AppController.handler.postDelayed(closeAfterSuccess, 2000)
                                                    }

                                                    is AppController.Companion.NetworkResult.Error -> {
                                                        // On error, the dialog stays open with the message
                                                        // in red and the controls enabled, so the user can
                                                        // retry. No close is scheduled.
                                                        isLoading.value = false
                                                        status.value = result.message.to(false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    Button(
                        onClick = { processSubmit() },
                        enabled = !isLoading.value
                    ) {
                        // While a request runs, a small spinner replaces the label. The button is
                        // also disabled then, so a second tap cannot start a second request.
                        if (isLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(text = stringResource(R.string.alert_dialog_change))
                        }
                    }
                }
            }
        }
    }
}
