package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

internal val emailAddressLabel: @Composable () -> Unit =
    { Text("Email Address", color = Color.Gray) }
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * directly.
 */
internal val resetCancelLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_cancel), color = Color.Gray) }
