/*
 * Stores the privacy statement dialog's title and close-button caption as composable lambdas, both
 * read from string resources.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/**
 * The title is always drawn white.
 */
internal val PrivacyStatementTitle: @Composable () -> Unit = { Text(stringResource(R.string.title_privacy_statement), color = Color.White) }

/**
 * With no color given, the caption takes the content color from the enclosing button.
 */
internal val PrivacyStatementCloseButtonText: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.alert_dialog_close)) }
