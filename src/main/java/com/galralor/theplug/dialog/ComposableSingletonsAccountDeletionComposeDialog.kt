/*
 * Keeps the account deletion dialog's fixed text as stored composable lambdas, so each slot gets
 * the same lambda instance on every composition. Strings are read with stringResource when the
 * lambda runs, so they follow the current locale.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/** Shared title, message and cancel-button content of the account deletion dialog. */
internal object ComposableSingletonsAccountDeletionComposeDialog {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.title_unplug),
            color = Color.White
        )
    }

    internal val cannotBeUndoneText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.cannot_be_undone),
            color = Color.LightGray
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a Material 3 button's content slot, unlike the
     * title and message lambdas above.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alert_dialog_cancel),
            color = Color.Gray
        )
    }
}
