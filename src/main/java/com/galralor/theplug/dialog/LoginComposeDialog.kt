/*
 * Collects an email and password and logs in through the user repository with the "intoxIn" key.
 * Submit trims the email but not the password, and rejects an empty field or a missing network
 * with a red message. It then sets loading and fetches. Success passes the server's updatedAt to
 * completeLogin and hands the success string to onLoginSuccess; an error clears loading and shows
 * the server's message. While loading, every control is disabled and back presses and dismiss
 * requests do nothing.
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
import com.galralor.theplug.app.RemoteDataSource

/**
 * Email and password login. On success the user is saved, completeLogin restarts the app after a
 * short delay, and onLoginSuccess gets the message to show until then. Errors are shown in red.
 */
@Composable
fun LoginComposeDialog(
    onDismiss: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onLoginSuccess: (String) -> Unit
) {
    // Saveable, so the typed email and password survive recreation.
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // Null hides the red message; editing either field resets it.
    val feedback = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable: a recreated dialog starts unlocked.
    val loading = remember { mutableStateOf(false) }

    // Null when the context is not an Activity. Validation messages then become empty strings and
    // no fetch is started.
    val activity = LocalContext.current as? Activity

    // Outside taps never close the dialog; back presses and dismiss requests are ignored while a
    // fetch runs.
    Dialog(
        onDismissRequest = { if (!loading.value) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !loading.value, dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                Text(
                    text = stringResource(R.string.login),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                // Typing clears feedback, so an old error does not sit next to new input.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it; feedback.value = null },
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

                // Masked, with a password keyboard; the value is sent exactly as typed, spaces
                // included.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; feedback.value = null },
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

                // Always red, because success is reported through onLoginSuccess instead.
                feedback.value?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Only calls the navigation callback; like every control here, it is disabled
                // while loading.
                TextButton(onClick = { onNavigateToForgotPassword() }, enabled = !loading.value) {
                    Text(stringResource(R.string.forgot_password), color = Color.Gray)
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Closes without logging in; disabled during a fetch.
                    TextButton(onClick = { onDismiss() }, enabled = !loading.value, content = RegisterCloseButtonText)
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = { onNavigateToRegister() }, enabled = !loading.value) {
                        Text(stringResource(R.string.register))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Only the email is trimmed. Checks stop at the first failure: empty fields
                    // first, then the network.
                    Button(onClick = {
                        val e = email.value.trim()
                        val p = password.value
                        if (e.isEmpty() || p.isEmpty()) {
                            feedback.value = activity?.getString(R.string.email_password_empty) ?: ""
                            return@Button
                        }
                        if (!AppController.isNetworkConnected()) {
                            feedback.value = activity?.getString(R.string.network_a_must) ?: ""
                            return@Button
                        }
                        if (activity != null) {
                            // Locks the form and swaps the button label for a spinner before the
                            // fetch starts.
                            loading.value = true
                            feedback.value = null
                            // "intoxIn" is the login key: its errors read as a wrong email or
                            // password, or no such user.
                            AppController.userRepository.fetchUserDetails("intoxIn", e, p, null) { result ->
                                when (result) {
                                    is RemoteDataSource.UserResult.Success -> {
                                        // The same "intoxIn" key is passed on, with true here
                                        // where the password dialog passes false.
                                        AppController.userRepository.completeLogin(activity, result.user.updatedAt, "intoxIn", true)
                                        // Loading stays true, so the form stays locked after
                                        // success.
                                        onLoginSuccess(activity.getString(R.string.login_successfully))
                                    }
                                    is RemoteDataSource.UserResult.Error -> {
                                        // Unlocks for a retry; the server's message replaces any
                                        // earlier one.
                                        loading.value = false
                                        feedback.value = result.message
                                    }
                                }
                            }
                        }
                    }, enabled = !loading.value) {
                        // The spinner replaces the label while the fetch runs.
                        if (loading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(text = stringResource(R.string.btn_login))
                        }
                    }
                }
            }
        }
    }
}
