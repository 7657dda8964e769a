/*
 * Renders one queue entry as a row: cover, title and artist, a downloaded marker, the duration and
 * an overflow menu. The set of downloaded song ids is read from the PlayerViewModel as Compose
 * state, so the marker follows changes to that set. The row keeps only the menu's open flag as its
 * own state. Every action comes in as a callback, and each menu item closes the menu before
 * calling its own.
 */
package com.galralor.theplug.model

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.player.PlayerViewModel

/**
 * One row of the now-playing queue. A tap plays the song and a long press keeps it offline; the
 * overflow menu adds it to a playlist, downloads it or opens its album. The current song is drawn
 * in the primary colour, and a green heart marks a song already downloaded.
 */
@Composable
fun NowPlayingListItem(
    playerViewModel: PlayerViewModel,
    song: Song,
    isCurrent: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onOffline: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onOpenAlbum: () -> Unit,
) {
    // State for this row alone, so each row opens and closes its own menu.
    var isMenuOpen by remember { mutableStateOf(false) }
    // collectAsState recomposes the row whenever the view model's set of downloaded ids changes.
    val downloadedSongs by playerViewModel.downloadedSongIds.collectAsState()

    // The tap and long press cover the whole row except the overflow button, which takes its own
    // clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onPlay, onLongClick = onOffline)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp rounded thumbnail, cropped to fill. The placeholder shows until the image loads.
        AsyncImage(
            model = song.album_image_url,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(4.dp)),
            placeholder = painterResource(R.drawable.albumcover_placeholder),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the text whatever width the fixed-size items leave. Long titles are
        // then ellipsized instead of pushing the duration and menu off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = song.name,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else Color.White,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = song.artist_name,
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Shown only when song.id is in the collected set. For example, with ids {3, 7}, only the
        // song with id 7 gets the green heart.
        if (downloadedSongs.contains(song.id)) {
            Icon(
                painter = painterResource(R.drawable.ic_heart_white),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Green
            )
        }
        // The duration text is AppController.formatDurationInt called with song.length and the
        // stream_key string, then turned into text with toString.
        Text(
            text = AppController.formatDurationInt(song.length, AppController.appContext.getString(R.string.stream_key)).toString(),
            color = Color.Gray,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        // The Box anchors the menu to the overflow button.
        Box {
            // Opening only sets the flag; the menu below reads it as its expanded state.
            IconButton(onClick = { isMenuOpen = true }, modifier = Modifier.size(32.dp)) {
                ComposableSingletons.moreVertIcon()
            }
            // An outside tap or back press clears the flag and closes the menu without running any
            // action.
            DropdownMenu(
                expanded = isMenuOpen,
                onDismissRequest = { isMenuOpen = false },
                modifier = Modifier.background(Color(0xFF1E1E1E))
            ) {
                // The flag is cleared before onAddToPlaylist runs, so the menu is already closed
                // if the callback opens a dialog.
                DropdownMenuItem(
                    text = ComposableSingletons.addToPlaylistText,
                    leadingIcon = ComposableSingletons.plusIconUnspecified,
                    onClick = {
                        isMenuOpen = false
                        onAddToPlaylist()
                    }
                )
                // Same order as above: the menu closes first, then onDownload runs.
                DropdownMenuItem(
                    text = ComposableSingletons.downloadTrackText,
                    leadingIcon = ComposableSingletons.downloadIcon,
                    onClick = {
                        isMenuOpen = false
                        onDownload()
                    }
                )
                // Closes the menu, then calls onOpenAlbum.
                DropdownMenuItem(
                    text = ComposableSingletons.goToAlbumText,
                    leadingIcon = ComposableSingletons.albumIcon,
                    onClick = {
                        isMenuOpen = false
                        onOpenAlbum()
                    }
                )
            }
        }
    }
}
