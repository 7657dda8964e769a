/*
 * Holds fixed menu labels and icons as composable lambdas in one object, so a caller can pass the
 * same instance to any slot that takes a composable with no parameters. Each lambda is created
 * once, when the object is first used, and reads no state. Labels and icons are kept as separate
 * values, and the caller pairs them in its own layout.
 */
package com.galralor.theplug.model

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.galralor.theplug.R

object ComposableSingletons {
    /**
     * Sized to 20 dp and tinted light gray, unlike the other icons, which keep Icon's default
     * size.
     */
    val moreVertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.LightGray
        )
    }
    /**
     * White is set explicitly here, while addToPlaylistDefaultText has the same words and takes
     * its color from where it is placed.
     */
    val addToPlaylistText: @Composable () -> Unit = {
        Text(
            text = "Add to Playlist",
            color = Color.White
        )
    }
    /**
     * Color.Unspecified turns off tinting, so the drawable keeps its own colors, while plusIcon
     * tints the same drawable white.
     */
    val plusIconUnspecified: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_plus_white),
            contentDescription = null,
            tint = Color.Unspecified
        )
    }
    val downloadTrackText: @Composable () -> Unit = {
        Text(
            text = "Download Track",
            color = Color.White
        )
    }
    val downloadIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_download_white),
            contentDescription = null,
            tint = Color.White
        )
    }
    val goToAlbumText: @Composable () -> Unit = {
        Text(
            text = "Go to Album",
            color = Color.White
        )
    }
    val albumIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_album_white),
            contentDescription = null,
            tint = Color.White
        )
    }
    /**
     * With no color given, Text falls back to the text style and local content color where it is
     * placed.
     */
    val addToPlaylistDefaultText: @Composable () -> Unit = {
        Text(
            text = "Add to Playlist"
        )
    }
    val plusIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_plus_white),
            contentDescription = null,
            tint = Color.White
        )
    }
    /**
     * Like addToPlaylistDefaultText, this has no color and so follows its surroundings.
     */
    val shareSongText: @Composable () -> Unit = {
        Text(
            text = "Share Song"
        )
    }
    /**
     * Like every icon here, it has a null content description, so accessibility services treat it
     * as decorative.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_share_variant_white),
            contentDescription = null,
            tint = Color.White
        )
    }
}
