/*
 * Shows a feedback dialog whose draft text is kept in saveable state. Submit trims the draft and
 * does nothing if it is blank. Otherwise it queues a PlugFeedbackRequest on the app's request
 * queue and closes the dialog at once, without waiting for the reply. The reply and any error are
 * only logged, with a toast on success.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import com.galralor.theplug.app.PlugFeedbackRequest
import com.galralor.theplug.utility.ThePlugLog

/**
 * Prefix for the log lines written by the two submit callbacks.
 */
private val feedbackTAG = "AppFeedbackComposeDialog:"

/**
 * Asks for feedback and sends it to the backend (tag fbk) with the user's details. Empty text
 * sends nothing.
 */
@Composable
fun AppFeedbackComposeDialog(onDismiss: () -> Unit) {
    // The success callback captures this to look up the toast text.
    val context = LocalContext.current
    // Survives configuration changes and starts empty, which the submit check treats as nothing to
    // send.
    var feedback by rememberSaveable { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.title_send_feedback), color = Color.White) },
        text = {
            OutlinedTextField(
                value = feedback,
                onValueChange = { feedback = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsAppFeedbackComposeDialog.yourFeedbackLabel,
                placeholder = { Text(stringResource(R.string.feedback_hint)) }
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val text = feedback.trim()
                if (text.isNotEmpty()) {
                    // Only the trimmed text is sent, so leading and trailing spaces never reach
                    // the backend.
                    val request = PlugFeedbackRequest(text,
                        { response ->
                            ThePlugLog.i(feedbackTAG, "RESPONSE: $response")
                            // This may show after the dialog has already closed, because the
                            // dialog closes right after queueing.
                            AppController.showToastShort(context.getString(R.string.feedback_plugged))
                        },
                        { error -> ThePlugLog.e(feedbackTAG, "Error: $error") })
                    // Queued without waiting for the reply; a failure only reaches the error log,
                    // and the user gets no message.
                    AppController.appInstance.addToRequestQueue(request)
                    onDismiss()
                }
            }) { Text(stringResource(R.string.alert_dialog_submit)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAppFeedbackComposeDialog.cancelButtonText)
        },
        containerColor = Color(0xFF1E1E1E)
    )
}
