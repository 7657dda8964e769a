/*
 * Keeps the rename-playlist dialog's text-field label and cancel caption as stored composable
 * lambdas.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/**
 * A hardcoded gray label, styled like the new-playlist label.
 */
internal val NewNameLabel: @Composable () -> Unit = { Text("New Name", color = Color.Gray) }

/**
 * It uses the same cancel resource and light-gray color as the new-playlist caption.
 */
internal val RenameCancelButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.alert_dialog_cancel), color = Color.LightGray) }
