/*
 * Holds fixed composable lambdas for the offline screen: white top-bar icons, menu item labels and
 * icons, and the text for a delete-all confirmation dialog. Each lambda is created once as a
 * property of this object, so every use shares the same instance. Several labels read strings
 * through AppController.appContext when they compose, so that context must be set before any of
 * them run.
 */
package com.galralor.theplug.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * The two dialog button lambdas have RowScope receivers that their bodies never use, and this
 * suppression silences that warning.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsOfflineScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to Player", tint = Color.White)
    }

    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "More options",
            tint = Color.White,
        )
    }

    val shufflePlayText: @Composable () -> Unit = {
        Text("Shuffle Play", color = Color.White)
    }

    /**
     * No tint is passed, so Icon applies its default content color here, unlike the vector icons
     * above, which force white.
     */
    val shufflePlayIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_playlist_play_white),
            contentDescription = "Shuffle play list",
        )
    }

    val shareText: @Composable () -> Unit = {
        Text("Share", color = Color.White)
    }

    val shareIcon: @Composable () -> Unit =
        {
            Icon(
                painterResource(id = R.drawable.ic_share_variant_white),
                contentDescription = "Share the app",
            )
        }

    val refreshText: @Composable () -> Unit = {
        Text(
            "Refresh",
            color = Color.White,
        )
    }
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_refresh_white),
            contentDescription = "Refresh album",
        )
    }

    val settingsText: @Composable () -> Unit = {
        Text(
            "Settings",
            color = Color.White,
        )
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_settings_white),
            contentDescription = "Open app settings",
        )
    }

    /**
     * The text comes from getString on AppController.appContext rather than stringResource, and it
     * is looked up each time the lambda composes.
     */
    val deleteAllText: @Composable () -> Unit = {
        Text(
            AppController.appContext.getString(R.string.menu_delete_all),
            color = Color.White,
        )
    }
    val deleteAllIcon: @Composable () -> Unit =
        {
            Icon(
                painterResource(id = R.drawable.ic_delete_sweep),
                contentDescription = "Delete all offline songs",
            )
        }

    /**
     * No color argument is given, so these dialog texts take the surrounding default color instead
     * of white.
     */
    val appNameText: @Composable () -> Unit = {
        Text(
            AppController.appContext.getString(R.string.app_name)
        )
    }
    val sureToDeleteText: @Composable () -> Unit = {
        Text(
            AppController.appContext.getString(R.string.sure_to_delete_all)
        )
    }
    /**
     * Has a RowScope receiver to fit a button content slot and is drawn red, while cancelText
     * keeps the default color.
     */
    val deleteAllButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(AppController.appContext.getString(R.string.menu_delete_all), color = Color.Red)
    }
    val cancelText: @Composable() (RowScope.() -> Unit) = {
        Text(AppController.appContext.getString(R.string.alert_dialog_cancel))
    }
}
