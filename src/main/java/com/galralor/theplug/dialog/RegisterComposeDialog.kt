/*
 * Shows a Compose dialog that collects a username, email and password and starts a registration.
 * Each field writes to its own state and clears any shown feedback when edited. The Register
 * button checks the trimmed input in a fixed order: empty fields first, then username length, then
 * network. Only then does it pass the values to AppController.userRepository.processRegister,
 * whose callback sets the loading flag and the feedback from the NetworkResult it gets. While
 * loading is true, every input and button is disabled and back-press dismissal is off. Closing the
 * dialog and switching to login are left to the caller's two lambdas, and a successful
 * registration does not close the dialog by itself.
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
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

@Composable
fun RegisterComposeDialog(
    onDismissRequest: () -> Unit,
    onLoginClick: () -> Unit
) {
    // Saved with rememberSaveable, so username, email, password and the feedback below survive
    // configuration changes. The loading flag is not saved and starts false after one.
    val username = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // Set by the validation steps and by the register callback, and reset to null by any edit in
    // the three fields, so an old message disappears once the user types again; null hides the
    // whole message row.
    val feedback = rememberSaveable { mutableStateOf<Pair<String, Boolean>?>(null) } // (message, isSuccess)
    // Loading gates the whole form: it disables the fields and buttons and blocks back-press
    // dismissal. It is set true before the request and set false only by a Success or Error
    // callback.
    val loading = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Null when the context is not an Activity. Then the validation messages fall back to an empty
    // string, and registration is never started because the request needs the Activity.
    val activity = context as? Activity

    // Tapping outside never dismisses, and back press is turned off while loading. The
    // onDismissRequest guard also checks loading, so the caller's callback is not run mid-request.
    Dialog(
        onDismissRequest = { if (!loading.value) onDismissRequest() },
        properties = DialogProperties(dismissOnBackPress = !loading.value, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFF1E1E1E))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                Text(
                    text = stringResource(R.string.register),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                // Username
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it; if (feedback.value != null) feedback.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = UsernameLabel,
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray
                    )
                )
                Spacer(Modifier.height(12.dp))

                // Email
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it; if (feedback.value != null) feedback.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = EmailAddressLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray
                    )
                )
                Spacer(Modifier.height(12.dp))

                // Password
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; if (feedback.value != null) feedback.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = PasswordLabel,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray
                    )
                )

                // Feedback
                feedback.value?.let { (message, isSuccess) ->
                    Spacer(Modifier.height(8.dp))
                    // Shown only when feedback is set, together with the spacer above it, so no
                    // empty gap is left when there is no message; green marks success and red
                    // marks any error.
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        color = if (isSuccess) androidx.compose.ui.graphics.Color(0xFF4CAF50) else androidx.compose.ui.graphics.Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Cancel aligned left (TextButton)
                TextButton(onClick = { onDismissRequest() }, modifier = Modifier.align(Alignment.Start), enabled = !loading.value, content = RegisterCloseButtonText)

                Spacer(Modifier.height(16.dp))

                // Pushes the login prompt and the Register button to the end edge, with the login
                // prompt placed before Register.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Switching to the login flow is left to the caller, and it is disabled during
                    // a request so the user cannot leave while it runs.
                    TextButton(onClick = { onLoginClick() }, enabled = !loading.value, content = LoginPromptButtonText)
                    Spacer(Modifier.width(12.dp))
                    // Each check sets red feedback and returns at the first failure, so only one
                    // message is shown at a time. All three values are trimmed before they are
                    // checked and sent, so surrounding spaces in the password are dropped too.
                    Button(onClick = {
                        val u = username.value.trim()
                        val e = email.value.trim()
                        val p = password.value.trim()
                        if (u.isEmpty() || e.isEmpty() || p.isEmpty()) {
                            // Because the check runs after trimming, a field holding only spaces
                            // counts as empty; a username of "   " ends here, not at the length
                            // check.
                            feedback.value = Pair(activity?.getString(R.string.one_or_more_empty) ?: "", false)
                            return@Button
                        }
                        if (u.length <= 4) {
                            // At least 5 characters are needed after trimming: "alice" passes,
                            // while " anna " trims to "anna", length 4, and is rejected.
                            feedback.value = Pair(activity?.getString(R.string.username_minimum_5) ?: "", false)
                            return@Button
                        }
                        if (!AppController.isNetworkConnected()) {
                            // Connectivity is checked only after the local checks pass, so a bad
                            // form is reported even when offline.
                            feedback.value = Pair(activity?.getString(R.string.network_a_must) ?: "", false)
                            return@Button
                        }
                        if (activity != null) {
                            // Set before the call so the button is disabled at once and a second
                            // tap cannot send another request; old feedback is cleared at the same
                            // time.
                            loading.value = true
                            feedback.value = null
                            // Only non-empty trimmed values with a username of 5 or more
                            // characters reach here. The callback can fire more than once: a
                            // Loading result keeps the spinner on, and Success or Error ends the
                            // request.
                            AppController.userRepository.processRegister(activity, u, e, p) { result ->
                                when (result) {
                                    is AppController.Companion.NetworkResult.Loading -> { loading.value = true; feedback.value = null }
                                    is AppController.Companion.NetworkResult.Success -> {
                                        // On success, the form is re-enabled, the server message
                                        // is shown in green and also as a long toast, and the
                                        // dialog stays open until the caller dismisses it.
                                        loading.value = false
                                        feedback.value = Pair(result.message, true)
                                        AppController.showToastLong(result.message)
                                    }
                                    is AppController.Companion.NetworkResult.Error -> {
                                        // On error, the form is re-enabled so the user can edit
                                        // and retry, and the message is shown in red.
                                        loading.value = false
                                        feedback.value = Pair(result.message, false)
                                    }
                                }
                            }
                        }
                    }, enabled = !loading.value) {
                        // While a request is running, a small spinner takes the place of the
                        // label, and the button stays disabled through its enabled flag.
                        if (loading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(text = stringResource(R.string.register))
                        }
                    }
                }
            }
        }
    }
}
