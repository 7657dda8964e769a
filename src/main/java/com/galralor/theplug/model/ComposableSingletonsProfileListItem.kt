/*
 * Defines fixed composable lambdas that each draw one menu-style icon or one text label, so they
 * can be passed as ready-made slot content. The object holds no mutable state; each property is
 * built once and then reused, with labels and icons grouped in pairs such as delete, download, add
 * to playlist, album and share.
 */
package com.galralor.theplug.model

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galralor.theplug.R

/**
 * As a Kotlin object, its properties are created once on first access, so every caller gets the
 * same lambda instance rather than a new one each time.
 */
internal object ComposableSingletonsProfileListItem {

    /**
     * The null contentDescription marks the icon as decorative, so accessibility services skip it;
     * the same holds for every icon here.
     */
    val moreVertIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.LightGray
        )
    }

    val deleteTrackText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Delete Track",
            color = Color.White
        )
    }

    val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_action_delete),
            contentDescription = null,
            tint = Color.White
        )
    }

    val downloadTrackText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Download Track",
            color = Color.White
        )
    }

    val downloadIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_download_white),
            contentDescription = null,
            tint = Color.White
        )
    }

    val addToPlaylistText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Add to Playlist",
            color = Color.White
        )
    }

    /**
     * Color.Unspecified leaves the drawable in its own colors instead of recoloring it, unlike
     * plusWhiteIcon, which tints the same drawable white.
     */
    val plusIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_plus_white),
            contentDescription = null,
            tint = Color.Unspecified
        )
    }

    val goToAlbumText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Go to Album",
            color = Color.White
        )
    }

    val albumIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_album_white),
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * With no color argument, the text takes its color from the surrounding style or content color
     * instead of being forced to white.
     */
    val addToPlaylistTextPlain: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Add to Playlist"
        )
    }

    val plusWhiteIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_plus_white),
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Like addToPlaylistTextPlain, this label inherits its color from where it is placed.
     */
    val shareSongText: @Composable (() -> Unit) = {
        androidx.compose.material3.Text(
            text = "Share Song"
        )
    }

    val shareIcon: @Composable (() -> Unit) = {
        Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_share_variant_white),
            contentDescription = null,
            tint = Color.White
        )
    }

}
