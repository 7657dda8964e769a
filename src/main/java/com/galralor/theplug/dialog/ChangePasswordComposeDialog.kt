/*
 * Collects an optional old password, a new password and a confirmation, then changes the password
 * through the user repository. Submit first validates locally in a fixed order and shows the first
 * failure in red. With an activity, it then sets loading, optionally verifies the old password
 * with a "login" fetch, and runs the "chgpass" fetch only after that succeeds. Success shows a
 * green message, calls completeLogin with the caller's key and closes the dialog two seconds later
 * via AppController.handler. An error clears loading and shows the server's message.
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
import androidx.compose.runtime.MutableState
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
 * Changes the signed-in user's password after checking the old one. value is the key handed to
 * completeLogin (temp_pass_key after a temporary password clears the server's flags).
 */
@Composable
fun ChangePasswordComposeDialog(
    value: String,
    onDismiss: () -> Unit
) {
    // The old password is always asked for here; value is passed straight through as the key.
    PasswordComposeDialog(key = value, askOldPassword = true, onDismiss = onDismiss)
}

/**
 * The password form of ChangePasswordComposeDialog and NewPasswordComposeDialog: the old password
 * is checked with the "login" key first when askOldPassword is set, then "chgpass" sets the new
 * one for the signed-in user's email.
 */
@Composable
internal fun PasswordComposeDialog(
    key: String,
    askOldPassword: Boolean,
    onDismiss: () -> Unit
) {
    // All three inputs are saveable, so typed passwords survive recreation.
    val oldPassword = rememberSaveable { mutableStateOf("") }
    val newPassword = rememberSaveable { mutableStateOf("") }
    val confirmPassword = rememberSaveable { mutableStateOf("") }
    // Null hides the message; any edit in a field sets it back to null, so a stale error
    // disappears.
    val feedback = rememberSaveable { mutableStateOf<Pair<String, Boolean>?>(null) } // (message, isSuccess)
    // Plain remember, not saveable: after recreation this starts false again, even if a fetch is
    // still running.
    val loading = remember { mutableStateOf(false) }

    // Null when the context is not an Activity. Validation messages then become empty strings and
    // no fetch is started.
    val activity = LocalContext.current as? Activity

    // Outside taps never close the dialog; back presses and dismiss requests only work while
    // nothing is loading.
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
                    text = stringResource(R.string.change_password),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                // The field appears only when askOldPassword is set, and the validation checks it
                // under the same flag.
                if (askOldPassword) {
                    PasswordField(oldPassword, stringResource(R.string.hint_old_password), !loading.value) { feedback.value = null }
                    Spacer(Modifier.height(12.dp))
                }
                PasswordField(newPassword, stringResource(R.string.hint_new_password), !loading.value) { feedback.value = null }
                Spacer(Modifier.height(12.dp))
                PasswordField(confirmPassword, stringResource(R.string.confirm_new_password), !loading.value) { feedback.value = null }

                // The message is green for success and red otherwise, centered under the fields.
                feedback.value?.let { (message, isSuccess) ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        color = if (isSuccess) Color(0xFF4CAF50) else Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled during a request, matching the blocked back press.
                    TextButton(onClick = { onDismiss() }, enabled = !loading.value, content = resetCancelLabel)
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = {
                        val message = when {
                            askOldPassword && oldPassword.value.isEmpty() -> R.string.old_password_empty
                            newPassword.value.isEmpty() -> R.string.new_password_empty
                            confirmPassword.value.isEmpty() -> R.string.confirm_new_password_empty
                            newPassword.value != confirmPassword.value -> R.string.password_mismatch
                            // Network is checked last, so input mistakes are reported even when
                            // offline.
                            !AppController.isNetworkConnected() -> R.string.network_a_must
                            else -> null
                        }
                        if (message != null) {
                            // Without an activity the text is empty, but a blank red line still
                            // takes its place.
                            feedback.value = Pair(activity?.getString(message) ?: "", false)
                            return@Button
                        }
                        if (activity != null) {
                            // Set before any fetch, so the fields, Cancel and the button lock and
                            // the spinner shows.
                            loading.value = true
                            feedback.value = null
                            // The password changed is always the signed-in user's; the form never
                            // asks for an email.
                            val email = AppController.user.email
                            // Sets the new password once the old one (if asked) is accepted.
                            val changePassword = {
                                AppController.userRepository.fetchUserDetails("chgpass", email, null, newPassword.value) { result ->
                                    when (result) {
                                        is RemoteDataSource.UserResult.Success -> {
                                            // Loading stays true on success, so the form stays
                                            // locked until the delayed dismiss.
                                            feedback.value = Pair(activity.getString(R.string.successful_password_change), true)
                                            // Gets the server's updatedAt and the caller's key;
                                            // false is passed here where LoginComposeDialog passes
                                            // true.
                                            AppController.userRepository.completeLogin(activity, result.user.updatedAt, key, false)
                                            // Closes after 2000 ms, leaving the green message
                                            // readable until then.
                                            AppController.handler.postDelayed({ onDismiss() }, 2000)
                                        }
                                        is RemoteDataSource.UserResult.Error -> {
                                            // Unlocks the form so the user can correct the input
                                            // and retry.
                                            loading.value = false
                                            feedback.value = Pair(result.message, false)
                                        }
                                    }
                                }
                            }
                            // The old password is verified with a "login" fetch first; "chgpass"
                            // runs only if that succeeds.
                            if (askOldPassword) {
                                // Sends the old password and no new one, the reverse of the
                                // "chgpass" call.
                                AppController.userRepository.fetchUserDetails("login", email, oldPassword.value, null) { result ->
                                    when (result) {
                                        is RemoteDataSource.UserResult.Success -> changePassword()
                                        is RemoteDataSource.UserResult.Error -> {
                                            loading.value = false
                                            feedback.value = Pair(result.message, false)
                                        }
                                    }
                                }
                            } else {
                                // No old password was asked for, so the change is sent directly.
                                changePassword()
                            }
                        }
                    }, enabled = !loading.value) {
                        // The spinner replaces the label while a fetch runs.
                        if (loading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text(text = stringResource(R.string.alert_dialog_change))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One masked password input bound to a caller-owned state. onEdit runs after every change, so the
 * caller can clear its feedback. A false enabled locks the field during a request.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String, enabled: Boolean, onEdit: () -> Unit) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it; onEdit() },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label, color = Color.Gray) },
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
}
