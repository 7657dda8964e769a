package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/** Shared title, message and cancel-button content of the account deletion dialog. */
internal object `ComposableSingletons$AccountDeletionComposeDialogKt` {
    /**
     * Each lambda is a val of an object, so it is created once and the same instance is passed on
     * every recomposition.
     */
    internal val `lambda$-1125145596`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.title_unplug),
            color = Color.White
        )
    }

    internal val `lambda$213617827`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.cannot_be_undone),
            color = Color.LightGray
        )
    }

    /**
     * The RowScope receiver means this content is laid out inside a button's row.
     */
    internal val `lambda$-1059867287`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alert_dialog_cancel),
            color = Color.Gray
        )
    }
}
