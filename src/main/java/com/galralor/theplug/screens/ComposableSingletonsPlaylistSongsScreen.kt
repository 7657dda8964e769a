/*
 * Holds fixed composable lambdas as properties of one object, so each slot that reads a property
 * gets the same lambda instance every time instead of a new one on each recomposition. The menu
 * labels are white Text calls, and the menu icons load drawables from R through painterResource.
 * Two entries take a RowScope receiver, which matches the content slot of Material 3 buttons.
 * Three entries fetch their text from the context held on AppController's companion each time they
 * compose. No entry shares state with another or depends on call order.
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

// Shared content lambdas for the top bar, overflow menu and clear-playlist dialog of the playlist songs screen.
internal object ComposableSingletonsPlaylistSongsScreen {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the description gives screen
     * readers a label for the back action.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back to Player",
            tint = Color.White
        )
    }

    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More options", tint = Color.White)
    }

    val renameText: @Composable () -> Unit = {
        Text(
            "Rename",
            color = Color.White
        )
    }

    /**
     * No tint is passed to the drawable icons, so Icon falls back to its default of the current
     * LocalContentColor.
     */
    val renameIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_pencil),
            "Rename playlist"
        )
    }

    val shufflePlayText: @Composable () -> Unit = {
        Text(
            "Shuffle Play",
            color = Color.White
        )
    }

    val shufflePlayIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_playlist_play_white),
            "Shuffle play list"
        )
    }

    val shareText: @Composable () -> Unit = {
        Text(
            "Share",
            color = Color.White
        )
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_share_variant_white),
            "Share the app"
        )
    }

    val refreshText: @Composable () -> Unit = {
        Text(
            "Refresh",
            color = Color.White
        )
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_refresh_white),
            "Refresh album"
        )
    }

    val settingsText: @Composable () -> Unit = {
        Text(
            "Settings",
            color = Color.White
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_settings_white),
            "Open app settings"
        )
    }

    val deleteAllText: @Composable () -> Unit = {
        Text(
            "Delete All",
            color = Color.White
        )
    }

    val deleteAllIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_delete_sweep),
            "Delete all songs from playlist"
        )
    }

    /**
     * The label is read through the application context each time this composes, and the red
     * colour sets the destructive choice apart from cancel.
     */
    val deleteAllButtonText: @Composable RowScope.() -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.menu_delete_all)
        Text(
            text,
            color = Color.Red
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.alert_dialog_cancel)
        Text(text)
    }

    /**
     * This title is a literal string, while the dialog body and both button labels come from
     * string resources.
     */
    val clearPlaylistText: @Composable () -> Unit = {
        Text("Clear Playlist")
    }

    val sureToDeleteText: @Composable () -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.sure_to_delete_all)
        Text(text)
    }
}
