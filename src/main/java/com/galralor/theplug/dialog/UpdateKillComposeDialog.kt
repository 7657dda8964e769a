package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

/**
 * Top-level vals build each lambda once, so every dialog shares one instance.
 */
internal val updateKillAppNameText: @Composable () -> Unit =
    { Text(stringResource(R.string.app_name), color = Color.White) }
/**
 * With no color given, the text takes the content color the enclosing button provides.
 */
internal val updateKillUpdateLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_update)) }
internal val updateKillCancelLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.alert_dialog_cancel), color = Color.Red) }
