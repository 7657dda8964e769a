/*
 * Shows an update prompt that is optional or mandatory depending on AppController.updateKILL. When
 * updateKILL equals 1, outside dismissal does nothing and "not now" calls onKillActionTriggered
 * instead of onDismissRequest. Any other value lets both close the dialog, and the update button
 * always calls onUpdateClick.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

internal val updatePromptAppNameText: @Composable () -> Unit =
    { Text(stringResource(R.string.app_name), color = Color.White) }
internal val updatePromptUpdateLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_update)) }
internal val updatePromptNotNowLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_not_now), color = Color.Gray) }

@Composable
fun UpdatePromptComposeDialog(
    onDismissRequest: () -> Unit,
    onKillActionTriggered: () -> Unit,
    onUpdateClick: () -> Unit
) {
    // Three resource strings joined with single spaces; no punctuation is added here.
    val message = stringResource(R.string.new_version_of) + " " +
            stringResource(R.string.app_name) + " " +
            stringResource(R.string.is_available)

    AlertDialog(
        // A mandatory update (updateKILL == 1) cannot be dismissed from outside the dialog
        onDismissRequest = {
            if (AppController.updateKILL != 1) {
                // updateKILL is read when dismissal is attempted, not at composition, so a change
                // made while the dialog is open applies to the next attempt.
                onDismissRequest()
            }
        },
        title = updatePromptAppNameText,
        text = {
            Text(
                text = message,
                color = Color.LightGray
            )
        },
        confirmButton = {
            Button(onClick = { onUpdateClick() }, content = updatePromptUpdateLabel)
        },
        dismissButton = {
            TextButton(onClick = {
                if (AppController.updateKILL == 1) {
                    // On a mandatory update "not now" leads to the kill prompt instead of closing.
                    onKillActionTriggered()
                } else onDismissRequest()
            }, content = updatePromptNotNowLabel)
        }
    )
}
