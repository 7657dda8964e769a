/*
 * Shows a dialog asking for a song or artist request, with the draft kept in saveable state.
 * Submit trims the text and ignores it if blank. Otherwise it queues a PlugRequestRequest on the
 * app's request queue and closes the dialog immediately. The server reply is logged and confirmed
 * with a toast; errors are only logged.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.PlugRequestRequest
import com.galralor.theplug.utility.ThePlugLog

/**
 * Prefix for the log lines written by the submit callbacks.
 */
private val requestTAG = "AppRequestComposeDialog:"

/**
 * Asks for a song or artist to add and sends the request to the backend (tag rqt) with the
 * user's details. Empty text sends nothing.
 */
@Composable
fun AppRequestComposeDialog(onDismiss: () -> Unit) {
    // Captured by the success callback to resolve the toast string.
    val context = LocalContext.current
    // Saveable, so typed text survives recreation; the empty start counts as nothing to send.
    var request by rememberSaveable { mutableStateOf("") }

    // The field text is forced white here, whereas the feedback dialog leaves the field's default
    // colors.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.plug_request_nav), color = Color.White) },
        text = {
            OutlinedTextField(
                value = request,
                onValueChange = { request = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsAppRequestComposeDialog.yourRequestDetailsLabel,
                placeholder = { Text(stringResource(R.string.request_hint)) },
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val text = request.trim()
                if (text.isNotEmpty()) {
                    // Built from the trimmed text only, so surrounding spaces are never sent.
                    val plugRequest = PlugRequestRequest(text,
                        { response ->
                            ThePlugLog.i(requestTAG, "RESPONSE: $response")
                            // May appear after the dialog is gone, since dismissal does not wait
                            // for the reply.
                            AppController.showToastShort(context.getString(R.string.request_plugged))
                        },
                        { error -> ThePlugLog.e(requestTAG, "Error: $error") })
                    // A failed request is only logged; the user sees no error.
                    AppController.appInstance.addToRequestQueue(plugRequest)
                    onDismiss()
                }
            }) { Text(stringResource(R.string.alert_dialog_submit)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAppRequestComposeDialog.cancelButtonText)
        },
        containerColor = Color(0xFF1E1E1E)
    )
}
