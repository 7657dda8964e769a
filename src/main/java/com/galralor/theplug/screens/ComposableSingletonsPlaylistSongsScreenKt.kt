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
internal object `ComposableSingletons$PlaylistSongsScreenKt` {

    /**
     * Each value is built once when the object loads and is shared by every caller. These lambdas
     * capture no state, so anything that varies per screen must stay in the caller.
     */
    val `lambda$-1612727755`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back to Player",
            tint = Color.White
        )
    }

    val `lambda$-2028112260`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More options", tint = Color.White)
    }

    /**
     * Menu labels are tinted white, but the paired icons take no tint and use the surrounding
     * defaults.
     */
    val `lambda$2111390885`: @Composable () -> Unit = {
        Text(
            "Rename",
            color = Color.White
        )
    }

    val `lambda$315215272`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_pencil),
            "Rename playlist"
        )
    }

    val `lambda$1265625180`: @Composable () -> Unit = {
        Text(
            "Shuffle Play",
            color = Color.White
        )
    }

    val `lambda$1717714079`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_playlist_play_white),
            "Shuffle play list"
        )
    }

    val `lambda$-1934515683`: @Composable () -> Unit = {
        Text(
            "Share",
            color = Color.White
        )
    }

    val `lambda$-1482426784`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_share_variant_white),
            "Share the app"
        )
    }

    val `lambda$-839689250`: @Composable () -> Unit = {
        Text(
            "Refresh",
            color = Color.White
        )
    }

    val `lambda$-387600351`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_refresh_white),
            "Refresh album"
        )
    }

    val `lambda$255137183`: @Composable () -> Unit = {
        Text(
            "Settings",
            color = Color.White
        )
    }

    val `lambda$707226082`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_settings_white),
            "Open app settings"
        )
    }

    val `lambda$1349963616`: @Composable () -> Unit = {
        Text(
            "Delete All",
            color = Color.White
        )
    }

    val `lambda$1802052515`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_delete_sweep),
            "Delete all songs from playlist"
        )
    }

    /**
     * Button content for a RowScope slot. The label is read through AppController's application
     * context instead of stringResource, so it resolves against that context's resources, not the
     * composition's LocalContext.
     */
    val `lambda$-1313920592`: @Composable RowScope.() -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.menu_delete_all)
        Text(
            text,
            color = Color.Red
        )
    }

    /**
     * Same application-context lookup as the confirm label, but drawn in the default Text color
     * rather than red.
     */
    val `lambda$-1315754958`: @Composable RowScope.() -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.alert_dialog_cancel)
        Text(text)
    }

    /**
     * The title is a literal string, unlike the other dialog texts, which come from string
     * resources.
     */
    val `lambda$-1662238985`: @Composable () -> Unit = {
        Text("Clear Playlist")
    }

    /**
     * Body text of the clear-playlist dialog, fetched from the application context each time it
     * composes.
     */
    val `lambda$484327480`: @Composable () -> Unit = {
        val text: String =
            AppController.Companion.appContext.getString(R.string.sure_to_delete_all)
        Text(text)
    }
}
