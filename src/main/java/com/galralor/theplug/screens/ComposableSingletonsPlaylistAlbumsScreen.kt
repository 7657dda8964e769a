/*
 * Holds ready-made composable lambdas for the icons and labels of the playlist albums screen: the
 * back and overflow icons, the white menu item labels with their icons, and the texts for a
 * delete-all confirmation. Because each lambda is stored once in a singleton object, every caller
 * receives the same instance instead of building a new lambda on each recomposition.
 */
package com.galralor.theplug.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

internal object ComposableSingletonsPlaylistAlbumsScreen {
  val backIcon: @Composable () -> Unit = { Icon(imageVector =
      Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Home", tint =
      Color.White) }

  val moreOptionsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MoreVert,
      contentDescription = "More options", tint = Color.White) }

  val renameText: @Composable () -> Unit = { Text(text = "Rename", color = Color.White) }

  val renameIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_pencil),
      contentDescription = "Rename playlist") }

  val shareText: @Composable () -> Unit = { Text(text = "Share", color = Color.White) }

  val shareIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(R.drawable.ic_share_variant_white), contentDescription = "Share the app") }

  val refreshText: @Composable () -> Unit = { Text(text = "Refresh", color = Color.White) }

  val refreshIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_refresh_white),
      contentDescription = "Refresh album") }

  val settingsText: @Composable () -> Unit = { Text(text = "Settings", color = Color.White) }

  val settingsIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(R.drawable.ic_settings_white), contentDescription = "Open app settings") }

  val deleteAllText: @Composable () -> Unit = { Text(text = "Delete All", color = Color.White) }

  val deleteAllIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_delete_sweep),
      contentDescription = "Delete all albums from playlist") }

  /**
   * Unlike the white menu labels, no color is set here, so this text takes its color from where it
   * is placed.
   */
  val clearPlaylistText: @Composable () -> Unit = { Text(text = "Clear Playlist") }

  /**
   * The string comes from AppController.appContext instead of stringResource, so
   * AppController.appContext must be set before this lambda is composed.
   */
  val sureToDeleteText: @Composable () -> Unit = { Text(text = AppController.appContext.getString(R.string.sure_to_delete_all)) }

  /**
   * The RowScope receiver lets these lambdas fill any slot typed as RowScope content, such as a
   * button's content slot. Red marks the destructive choice.
   */
  val deleteAllButtonText: @Composable RowScope.() -> Unit = { Text(text = AppController.appContext.getString(R.string.menu_delete_all),
      color = Color.Red) }

  val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = AppController.appContext.getString(R.string.alert_dialog_cancel)) }

  /**
   * This is a fixed English label in the theme's primary color, whereas cancelButtonText uses a
   * string resource and the default color.
   */
  val primaryCancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color =
      MaterialTheme.colorScheme.primary) }
}
