package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

/**
 * White is fixed here, so this title ignores theme changes.
 */
internal val updatePromptAppNameText: @Composable () -> Unit =
    { Text(stringResource(R.string.app_name), color = Color.White) }
/**
 * With no color given, the text uses the enclosing button's content color.
 */
internal val updatePromptUpdateLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_update)) }
internal val updatePromptNotNowLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_not_now), color = Color.Gray) }
