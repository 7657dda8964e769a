/*
 * Shows a dialog saying the installed version has expired, with two ways out: update through
 * onUpdateClick, or quit the app. The message is built from string resources and wrapped in an
 * annotated string whose middle span carries a "URL" annotation. A tap on that span calls
 * AppController.openWebPage. Back press and outside taps are switched off, so those gestures never
 * reach onDismissRequest.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import android.os.Process
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.window.DialogProperties
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import kotlin.system.exitProcess

internal val updateKillAppNameText: @Composable () -> Unit =
    { Text(stringResource(R.string.app_name), color = Color.White) }
internal val updateKillUpdateLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_update)) }
internal val updateKillCancelLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_cancel), color = Color.Red) }

/**
 * Non-dismissable dialog telling the user this version has expired.
 *
 *  - "Update" button -> [onUpdateClick]
 *  - "Quit" button -> finish() + kill the process + exit
 *  - Inner URL text click -> AppController.openWebPage(activity)
 */
@Composable
fun UpdateKillComposeDialog(
    onUpdateClick: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // Without an Activity the composable returns before drawing anything, because both the quit
    // button and the link handler need one.
    val activity = LocalContext.current as? Activity ?: return

    // Resource pieces are joined with single spaces and end with a line break and a lead-in; the
    // link text follows it directly.
    val rawMessage = stringResource(R.string.this_version_of) +
        " " +
        stringResource(R.string.app_name) +
        " " +
        stringResource(R.string.has_expired) +
        "\nUpdate or visit "

    val annotated = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = Color.LightGray,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize
            )
        ) {
            append(rawMessage)
        }
        // Only text appended between this push and the matching pop carries the "URL" tag, so only
        // taps on the link span hit it.
        pushStringAnnotation(tag = "URL", annotation = "https://vendor.example")
        withStyle(
            SpanStyle(
                color = Color.Cyan,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize
            )
        ) {
            append("vendor.example")
        }
        // pop closes the annotation; without it the trailing sentence would also count as part of
        // the link.
        pop()
        withStyle(
            SpanStyle(
                color = Color.LightGray,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize
            )
        ) {
            append(" to download the latest version.")
        }
    }

    // The quit button calls activity.finish, then killProcess on the app's own pid, then
    // exitProcess(1), so no code after it runs.
    AlertDialog(
        onDismissRequest = { onDismissRequest() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        ),
        title = updateKillAppNameText,
        text = {
            ClickableText(
                text = annotated,
                onClick = { offset ->
                    annotated.getStringAnnotations(tag = "URL", start = offset, end = offset)
                        .firstOrNull()?.let {
                            // The annotation's value is not read here; any hit on the tagged span
                            // just calls AppController.openWebPage with the activity.
                            AppController.openWebPage(activity)
                        }
                }
            )
        },
        confirmButton = {
            Button(onClick = { onUpdateClick() }, content = updateKillUpdateLabel)
        },
        dismissButton = {
            TextButton(onClick = {
                activity.finish()
                Process.killProcess(Process.myPid())
                exitProcess(1)
            }, content = updateKillCancelLabel)
        }
    )
}
