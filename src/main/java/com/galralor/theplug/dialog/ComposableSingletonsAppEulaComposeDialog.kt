/*
 * Holds the EULA dialog's close-button label as a stored composable lambda whose RowScope receiver
 * lets it serve as a Material 3 button's content.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/** Shared close-button content of the EULA dialog. */
internal object ComposableSingletonsAppEulaComposeDialog {
    /**
     * The color and weight set here replace what the enclosing button would otherwise supply.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.alert_dialog_close),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}
