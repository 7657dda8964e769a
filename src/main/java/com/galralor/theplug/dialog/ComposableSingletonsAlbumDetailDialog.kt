/*
 * Supplies title, message and button labels for the album detail dialogs as stored composable
 * lambdas that callers pass into dialog slots. Lambdas with a RowScope receiver fit button content
 * and the others fit title or message slots. Resource strings are read at composition.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/** Shared button, title and message content of the album detail dialogs. */
internal object ComposableSingletonsAlbumDetailDialog {
    /**
     * Unlike the other labels, this one uses a literal string rather than a string resource.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
            color = MaterialTheme.colorScheme.primary
        )
    }
    internal val appNameText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.app_name),
            color = Color.White
        )
    }
    internal val coverDownloadPromptText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.cover_download_prompt),
            color = Color.LightGray
        )
    }
    /**
     * Yes takes the theme's primary color while no uses fixed gray, so the two answers look
     * different.
     */
    internal val yesButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alert_dialog_yes),
            color = MaterialTheme.colorScheme.primary
        )
    }
    internal val noButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alert_dialog_no),
            color = Color.Gray
        )
    }
}
