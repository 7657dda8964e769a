/*
 * Renders one downloaded song as a clickable card row in a Compose list, showing its thumbnail,
 * title, artist, duration, a favorite button and an overflow menu. Every action is handed back to
 * the caller through the lambda parameters. The row itself keeps only its menu-open flags in
 * remembered state, so they survive recomposition but reset when the item leaves composition.
 * isPlaying drives both an animated background tint and the title color. A tap calls onSongClick,
 * while a long press plays haptic feedback and passes the song to AppController.offlineSong
 * together with the host activity and a coroutine scope tied to this composition.
 */
package com.galralor.theplug.model

import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OfflineListItem(
    song: Offline,
    isPlaying: Boolean,
    onSongClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onAddToPlaylist: () -> Unit
    )
{
    // Controls whether the overflow menu anchored to the more-options button is expanded; it is
    // opened by that button and closed by dismissal or by either item.
    var showMenu by remember { mutableStateOf(false) }
    // Controls the expanded state of the second menu, which is attached to the card content rather
    // than to the button.
    var showDropdown by remember { mutableStateOf(false) }
    // The cast throws if the composition's context is not a ComponentActivity, so this item must
    // be hosted directly in one.
    val activity = LocalContext.current as ComponentActivity
    // This scope is cancelled when the item leaves composition, so work launched through it on
    // long press does not outlive the row.
    val coroutineScope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current

    val color = MaterialTheme.colorScheme.primary
    val tColor = Color.Transparent
    // Blends primary at 10% alpha over black into an opaque dark tint; for a channel value of 1.0
    // the result is 1.0 × 0.1 + 0 × 0.9 = 0.1.
    val selectedColor = color.copy(alpha = 0.1f).compositeOver(Color.Black)
    // Animates between transparent and the tint whenever isPlaying changes, so the highlight fades
    // in and out instead of switching instantly.
    val animatedColor by animateColorAsState(
        targetValue = if (isPlaying) selectedColor else tColor,
        label = "colorAnimation"
    )

    // The duration string is computed on every recomposition from song.length and a key read from
    // app-wide string resources.
    val formattedDuration = AppController.formatDurationInt(song.length, AppController.appContext.getString(R.string.offline_key)).toString()


    // combinedClickable lets one surface handle both tap and long press; the long-press lambda
    // plays haptic feedback before calling into AppController.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onSongClick,
                onLongClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    AppController.offlineSong(activity, coroutineScope, song)
                }),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = animatedColor
        )
    ) {
        Row(
            modifier = Modifier
                .padding(vertical = 12.dp, horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Loads the album art asynchronously from its URL; Crop fills the 40dp square without
            // distortion, and a null description keeps it out of accessibility output.
            AsyncImage(
                model = song.album_image_url,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(6.dp))
            // weight(1f) gives the text column all width left over after the image and the
            // trailing controls. Long titles are therefore ellipsized instead of pushing the
            // buttons off-screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = song.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if(isPlaying) MaterialTheme.colorScheme.primary else Color.White
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = song.artist_name,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = Color.Gray
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Uses the value precomputed above so the formatting call is not repeated inside
                // the layout.
                Text(
                    text = formattedDuration,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray
                )

                Spacer(modifier = Modifier.width(4.dp))

                // The icon is always the outline heart; any favorite state lives with the caller
                // behind onFavoriteClick.
                IconButton(
                    onClick = onFavoriteClick,
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.FavoriteBorder,
                        contentDescription = "Favorite",
                        tint = Color.Gray
                    )
                }


                // Wrapping the button and menu in one Box anchors the DropdownMenu's position to
                // the more-options button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { showMenu = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.MoreVert,
                            contentDescription = "More Options",
                            tint = Color.Gray
                        )
                    }

                    // Uses a fixed dark background instead of the theme surface color.
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                        modifier = Modifier.background(Color(0xFF1E1E1E))
                    ) {
                        // Each item closes the menu before invoking the caller's action, so the
                        // menu is already dismissed if that action triggers navigation or a
                        // dialog.
                        DropdownMenuItem(
                            onClick = {
                                showMenu = false
                                onDeleteClick()
                            },
                            text = { Text("Remove File") },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Rounded.Delete,
                                    contentDescription = null
                                )
                            }
                        )
                        DropdownMenuItem(
                            onClick = {
                                showMenu = false
                                onAddToPlaylist()
                            },
                            text = { Text("Add to Playlist") },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Rounded.Add,
                                    contentDescription = null
                                )
                            }
                        )
                    }
                }


            }
        }

        // Sits inside the Card, so it positions relative to the whole card. It is shown only while
        // showDropdown is true.
        DropdownMenu(
            expanded = showDropdown,
            onDismissRequest = { showDropdown = false }
        ) {
            // Unlike the overflow menu, this item runs the callback first and closes the menu
            // afterwards.
            DropdownMenuItem(
                onClick = {
                    onAddToPlaylist()
                    showDropdown = false
                },
                text = { Text("Add to Playlist") },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null
                    )
                }
            )

            // Selecting this item only closes the menu; no callback is invoked.
            DropdownMenuItem(
                onClick = {
                    showDropdown = false
                },
                text = { Text("Go to Album") },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Rounded.Info,
                        contentDescription = null
                    )
                }
            )
        }
    }
}
