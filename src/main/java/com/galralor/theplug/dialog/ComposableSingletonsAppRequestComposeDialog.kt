/*
 * Keeps two composable lambdas in one object so the same instances are reused wherever they are
 * passed: a gray label with fixed text and a gray cancel label taken from resources.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

object ComposableSingletonsAppRequestComposeDialog {

    @JvmField
    val yourRequestDetailsLabel: @Composable () -> Unit = {
        Text(
            text = "Your Request Details",
            color = Color.Gray
        )
    }

    /**
     * The RowScope receiver lets this lambda serve as button content.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.alert_dialog_cancel),
            color = Color.Gray
        )
    }
}
