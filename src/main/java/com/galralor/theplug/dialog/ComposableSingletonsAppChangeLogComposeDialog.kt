/*
 * Holds the change log dialog's button labels as stored composable lambdas whose RowScope receiver
 * matches the content slot of Material 3 buttons.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/** Shared button content of the change log dialog. */
internal object ComposableSingletonsAppChangeLogComposeDialog {
    internal val showFullButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.change_log_show_full),
            color = MaterialTheme.colorScheme.primary
        )
    }
    /**
     * No color is given, so the text takes the content color the enclosing button provides.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.alert_dialog_ok))
    }
}
