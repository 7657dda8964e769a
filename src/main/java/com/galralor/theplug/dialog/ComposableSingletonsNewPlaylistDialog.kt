/*
 * Holds the new-playlist dialog's gray text-field label and light-gray cancel caption as stored
 * composable lambdas.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galralor.theplug.R

/**
 * A hardcoded literal rather than a string resource.
 */
internal val NewPlaylistNameLabel: @Composable () -> Unit = { Text("Playlist Name", color = Color.Gray) }

/**
 * The RowScope receiver fits a button's content slot.
 */
internal val NewPlaylistCancelButtonText: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.alert_dialog_cancel), color = Color.LightGray) }
