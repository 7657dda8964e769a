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
 * Each member is built once when the object is first used, so every read returns the same lambda
 * instance. A slot that receives one of these sees an unchanged argument on each recomposition.
 */
object `ComposableSingletons$AlbumSongsScreenKt` {
    /**
     * The two vector icons set a white tint explicitly. The painter-based icons below set no tint,
     * so they take the content color of wherever they are placed.
     */
    internal val `lambda$-258283123`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to Player", tint = Color.White)
    }

    internal val `lambda$-682240208`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "More options", tint = Color.White)
    }

    internal val `lambda$1800474009`: @Composable () -> Unit = {
        Text("Album Info", color = Color.White)
    }

    /**
     * Screen readers announce the contentDescription, so editing it changes what users of
     * accessibility services hear.
     */
    internal val `lambda$1114104156`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_album_white), contentDescription = "Album details")
    }

    internal val `lambda$137036048`: @Composable () -> Unit = {
        Text("Shuffle Play", color = Color.White)
    }

    internal val `lambda$1960570899`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_playlist_play_white), contentDescription = "Shuffle play list")
    }

    internal val `lambda$1600674065`: @Composable () -> Unit = {
        Text("Download Album", color = Color.White)
    }

    internal val `lambda$-870758380`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_play_for_work_white_24dp), contentDescription = "Album download")
    }

    internal val `lambda$-1230655214`: @Composable () -> Unit = {
        Text("Add to Playlist", color = Color.White)
    }

    internal val `lambda$592879637`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_plus_white), contentDescription = "Add album to playlist")
    }

    internal val `lambda$232982803`: @Composable () -> Unit = {
        Text("Share", color = Color.White)
    }

    internal val `lambda$2056517654`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_share_variant_white), contentDescription = "Share album")
    }

    internal val `lambda$1696620820`: @Composable () -> Unit = {
        Text("Refresh", color = Color.White)
    }

    internal val `lambda$-774811625`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_refresh_white), contentDescription = "Refresh album")
    }

    internal val `lambda$-1134708459`: @Composable () -> Unit = {
        Text("Settings", color = Color.White)
    }

    internal val `lambda$688826392`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_settings_white), contentDescription = "Open app settings")
    }

    /**
     * The RowScope receiver means this can only run inside a row scope, such as a button's content
     * slot. Its color follows the theme's primary color rather than fixed white.
     */
    internal val `lambda$1488653693`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = MaterialTheme.colorScheme.primary)
    }
}
