/*
 * Re-authenticates the given email before the account panel opens. The password field, the error
 * line and the Login button share three state holders. password and feedback survive recreation
 * through rememberSaveable, but loading does not. A tap on Login checks that a password was typed,
 * then that the network is up, then that an Activity is at hand, and only then calls
 * processUserEditLogin. That call's callback drives loading and feedback. While loading is true,
 * the dialog cannot be dismissed and the field and both buttons are disabled.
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

/**
 * Asks for the account password again before the user panel opens. Once the backend accepts it,
 * GlobalProfileSettingsActivity is started again in MODE_PANEL.
 */
@Composable
fun LoginUserEditComposeDialog(
    email: String,
    onDismiss: () -> Unit
) {
    // Saved across configuration changes, so a typed password survives a rotation.
    val password = rememberSaveable { mutableStateOf("") }
    // Null means no error line is shown. It is also saved, so a shown error survives recreation.
    val feedback = rememberSaveable { mutableStateOf<String?>(null) }
    // Held with plain remember, so after the activity is recreated it starts false again, whatever
    // a running request is doing.
    val loading = remember { mutableStateOf(false) }

    // Null when the context is not an Activity. In that case a failed check sets an empty feedback
    // string, and a valid form sends no request at all.
    val activity = LocalContext.current as? Activity

    // Back press cannot close the dialog while a request is running, and outside taps never close
    // it.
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
                    text = stringResource(R.string.edit_account),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(text = email, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))

                // Disabled while loading, so the password being sent cannot be edited mid-request.
                // Every keystroke also clears any error shown below.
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

                // The red line appears only while feedback is non-null. Typing or a Loading result
                // sets it back to null.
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

                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel only calls onDismiss. It is disabled while loading, matching the
                    // dialog's dismiss rules.
                    TextButton(onClick = { onDismiss() }, enabled = !loading.value, content = resetCancelLabel)
                    Spacer(Modifier.width(12.dp))
                    // The checks run in order, and the first one that fails ends the click. An
                    // empty field shows password_empty before the network is tested at all.
                    Button(onClick = {
                        if (password.value.isEmpty()) {
                            feedback.value = activity?.getString(R.string.password_empty) ?: ""
                            return@Button
                        }
                        if (!AppController.isNetworkConnected()) {
                            feedback.value = activity?.getString(R.string.network_a_must) ?: ""
                            return@Button
                        }
                        if (activity != null) {
                            // Each result is handled by its type. Loading locks the form and
                            // clears the error. Success and Error both reset loading, so the form
                            // is usable again after either.
                            AppController.userRepository.processUserEditLogin(email, password.value) { result ->
                                when (result) {
                                    is AppController.Companion.NetworkResult.Loading -> { loading.value = true; feedback.value = null }
                                    is AppController.Companion.NetworkResult.Success -> {
                                        loading.value = false
                                        // Only the panel activity is started here; onDismiss is
                                        // not called on success.
                                        GlobalProfileSettingsActivity.start(activity, GlobalProfileSettingsActivity.MODE_PANEL)
                                    }
                                    is AppController.Companion.NetworkResult.Error -> {
                                        loading.value = false
                                        // The message from the result is shown unchanged under the
                                        // field.
                                        feedback.value = result.message
                                    }
                                }
                            }
                        }
                    }, enabled = !loading.value) {
                        // While loading, a 16dp spinner replaces the button's label.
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
