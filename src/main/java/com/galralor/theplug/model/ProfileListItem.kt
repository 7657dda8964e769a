/*
 * Draws one song row as a card with cover art, title, artist, a duration label, a heart button and
 * an overflow menu. A tap calls `onSongClick`. A long press gives haptic feedback and hands the
 * song to `AppController.offlineSong` along with the host activity and a composition-bound
 * coroutine scope. The downloaded-id set is collected from the view model, so the heart icon
 * follows it. Menu visibility lives in remembered flags. Each menu item clears its flag and runs a
 * caller-supplied callback, so the row itself never edits song data.
 */
package com.galralor.theplug.model

import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.player.PlayerViewModel

/**
 * Every action except the long press is delegated to the lambdas passed in. The row only decides
 * which lambda to call and when.
 */
@Composable
fun ProfileListItem(
    viewModel: PlayerViewModel,
    song: AudioModel,
    index: Int,
    isPlaying: Boolean,
    onSongClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onAddToPlaylist:  () -> Unit,
    onGoToAlbumClick: () -> Unit
) {
    // Both flags survive recomposition through `remember`. They reset to closed if the row leaves
    // composition, for example when a lazy list scrolls it away.
    var isMenuOpen by remember { mutableStateOf(false) }
    var isSecondMenuOpen by remember { mutableStateOf(false) }
    // The host must provide a `ComponentActivity` as `LocalContext`, otherwise this cast throws
    // during composition.
    val context = LocalContext.current as ComponentActivity
    // The scope is tied to this row's composition, so work launched in it is cancelled once the
    // row is removed.
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // `collectAsState` subscribes to the view model's id set. Each new emission recomposes the
    // row, and membership is checked by `song.id`.
    val downloadedSongs by viewModel.downloadedSongIds.collectAsState()
    val isDownloaded = downloadedSongs.contains(song.id)
    // Both the heart drawable here and its tint below follow `isDownloaded`, so favorite and
    // downloaded share one visual state.
    val icon: Int = if(isDownloaded) R.drawable.ic_heart_white else R.drawable.ic_heart_outline_grey
    // Compositing a 10% alpha primary over black yields an opaque dark tint. For example, a pure
    // white primary gives about RGB 26,26,26, since 0.1 × 255 is roughly 25.5.
    val highlightColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f).compositeOver(Color.Black)
    val targetColor = if(isPlaying) highlightColor else Color.Transparent
    // When `isPlaying` flips, the card color animates between transparent and the highlight
    // instead of jumping.
    val backgroundColor by animateColorAsState(targetValue = targetColor, label = "colorAnimation")
    // The duration label is recomputed on every recomposition from `song.length` and a string
    // resource read through the app-wide context. Whatever `formatDurationInt` returns is shown
    // through `toString()`.
    val formatDurationInt = AppController.formatDurationInt(song.length, AppController.appContext.getString(R.string.stream_key)).toString()

    // The whole card is the tap and long-press target. On a long press, haptic feedback fires
    // first and the song is then cast to `Song`, so any other `AudioModel` type would make that
    // cast throw.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {
                    onSongClick()
                },
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    AppController.offlineSong(context, coroutineScope, song as Song)
                }
            ),
        shape = RoundedCornerShape(8.dp),
        colors =  CardDefaults.cardColors(
            containerColor = backgroundColor
        ),
    ) {
        // Items run left to right in this order: cover, text column, trailing controls. All are
        // centered vertically within 12dp of vertical padding.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Coil loads the cover from the URL and crops it to fill a 40dp square with 4dp
            // rounded corners.
            AsyncImage(
                model = song.album_image_url,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Because `weight(1f)` gives this column only the width left over, the trailing
            // controls keep their size and long titles ellipsize instead of pushing them out.
            Column(
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            ) {
                // The title turns primary-colored while this song is playing and is white
                // otherwise. It is limited to one line.
                Text(
                    text = song.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if(isPlaying) MaterialTheme.colorScheme.primary else Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The artist name is grey, one line, ellipsized.
                Text(
                    text = song.artist_name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // These trailing controls are spaced 4dp apart. The extra `Spacer` adds another 4dp
            // between the duration and the heart.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatDurationInt,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The only effect of this button is `onFavoriteClick`. The icon changes only after
                // `downloadedSongIds` emits a set that includes or drops this id.
                IconButton(
                    onClick = onFavoriteClick,
                    modifier = Modifier.size(32.dp)
                ) {
                    // An `Unspecified` tint draws the drawable in its own colors, while green is
                    // applied only when downloaded.
                    Icon(
                        painter = painterResource(
                            id = icon
                        ),
                        modifier = Modifier.size(20.dp),
                        contentDescription = null,
                        tint = if(isDownloaded) Color.Green else Color.Unspecified
                    )
                }

                // Wrapping the button and menu in a `Box` anchors the dropdown to the overflow
                // button, so it opens next to it.
                Box {
                    IconButton(
                        onClick = { isMenuOpen = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            modifier = Modifier.size(20.dp),
                            contentDescription = null,
                        )
                    }

                    // Dropdown menu
                    DropdownMenu(
                        modifier = Modifier.background(Color(0xFF1E1E1E)),
                        expanded = isMenuOpen,
                        onDismissRequest = { isMenuOpen = false }
                    ) {
                        // Every item in this menu clears `isMenuOpen` before calling its callback.
                        // That way the menu is already closed if the callback navigates or opens a
                        // dialog.
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.subtract_circle_line_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF999999)
                                )
                            },
                            text = { Text("Delete from profile", style = MaterialTheme.typography.bodySmall) },
                            onClick = {
                                isMenuOpen = false
                                onDeleteClick()
                            }
                        )
                        // Here the download action is forwarded unchanged to `onDownloadClick`.
                        // Nothing in the row tracks its progress.
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.download_outline_line_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF999999)
                                )
                            },
                            text = { Text("Download", style = MaterialTheme.typography.bodySmall) },
                            onClick = {
                                isMenuOpen = false
                                onDownloadClick()
                            }
                        )
                        // This item opens the playlist flow through `onAddToPlaylist`, the same
                        // callback the lower menu uses.
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.add_circle_line_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF999999)
                                )
                            },
                            text = { Text("Add to Playlist", style = MaterialTheme.typography.bodySmall) },
                            onClick = {
                                isMenuOpen = false
                                onAddToPlaylist()
                            }
                        )
                        // Album navigation is left entirely to `onGoToAlbumClick`.
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(id = R.drawable.album_outline_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF999999)
                                )
                            },
                            text = { Text("Go to Album", style = MaterialTheme.typography.bodySmall) },
                            onClick = {
                                isMenuOpen = false
                                onGoToAlbumClick()
                            }
                        )
                    }
                }
            }
        }

        // This second menu appears only while `isSecondMenuOpen` is true. It sits inside the
        // card's content rather than in the overflow `Box`, so it anchors to the card.
        DropdownMenu(
            expanded = isSecondMenuOpen,
            onDismissRequest = { isSecondMenuOpen = false }
        ) {
            // The order here is the reverse of the overflow menu: `onAddToPlaylist` runs first and
            // the flag is cleared afterwards.
            DropdownMenuItem(
                leadingIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Default.QueueMusic,
                        contentDescription = "Queue",
                    )
                },
                text = { Text("Add To Playlist") },
                onClick = {
                    onAddToPlaylist()
                    isSecondMenuOpen = false
                }
            )
            DropdownMenuItem(
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Album,
                        contentDescription = "Album",
                    )
                },
                text = { Text("Go to Album") },
                onClick = {
                    isSecondMenuOpen = false
                }
            )
        }
    }
}
