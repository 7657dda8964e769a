/*
 * Holds reusable composable lambdas for an album screen: a back arrow, an overflow-menu icon, a
 * label and icon for each album action, and a cancel label. Each is a property of a singleton
 * object, so each lambda is created once, and the same instance is handed to slots on every
 * recomposition instead of a new one.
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

/**
 * Properties are initialized in declaration order when the object is first accessed.
 */
object ComposableSingletonsAlbumSongsScreen {
    /**
     * This vector icon sets an explicit white tint, unlike the drawable icons below.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Player", tint = Color.White)
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "More options", tint = Color.White)
    }

    internal val albumInfoText: @Composable () -> Unit = {
        Text("Album Info", color = Color.White)
    }

    /**
     * No tint is passed, so Icon colors the drawable with its default tint, which comes from the
     * current content color, instead of forcing white.
     */
    internal val albumInfoIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_album_white), contentDescription = "Album details")
    }

    /**
     * Labels and icons come in pairs, one of each per action, and every action label is white.
     */
    internal val shufflePlayText: @Composable () -> Unit = {
        Text("Shuffle Play", color = Color.White)
    }

    internal val shufflePlayIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_playlist_play_white), contentDescription = "Shuffle play list")
    }

    internal val downloadAlbumText: @Composable () -> Unit = {
        Text("Download Album", color = Color.White)
    }

    internal val downloadAlbumIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_play_for_work_white_24dp), contentDescription = "Album download")
    }

    internal val addToPlaylistText: @Composable () -> Unit = {
        Text("Add to Playlist", color = Color.White)
    }

    internal val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_plus_white), contentDescription = "Add album to playlist")
    }

    internal val shareText: @Composable () -> Unit = {
        Text("Share", color = Color.White)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_share_variant_white), contentDescription = "Share album")
    }

    internal val refreshText: @Composable () -> Unit = {
        Text("Refresh", color = Color.White)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_refresh_white), contentDescription = "Refresh album")
    }

    internal val settingsText: @Composable () -> Unit = {
        Text("Settings", color = Color.White)
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_settings_white), contentDescription = "Open app settings")
    }

    /**
     * The RowScope receiver matches the content slot type of row-based Material buttons, so this
     * lambda can be passed to them directly. It uses the theme's primary color instead of white.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = MaterialTheme.colorScheme.primary)
    }
}
