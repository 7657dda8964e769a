package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

/**
 * Reads MaterialTheme when composed, so this color follows whichever theme wraps the dialog,
 * unlike the fixed colors below.
 */
internal val userEditCloseLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.alert_dialog_close),
        color = MaterialTheme.colorScheme.primary
    )
}

internal val userEditAppNameText: @Composable () -> Unit = {
    Text(stringResource(R.string.app_name), color = Color.White)
}

/**
 * The RowScope receiver lets this be passed straight into a Material3 button's content slot.
 */
internal val userEditYesLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.alert_dialog_yes), color = Color.Red)
}

internal val userEditNoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.alert_dialog_no), color = Color.Gray)
}
