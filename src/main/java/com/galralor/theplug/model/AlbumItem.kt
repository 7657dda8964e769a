/*
 * Renders one album as a dark card row for Compose lists, in two variants: AlbumItem offers
 * download and add-to-playlist actions in its menu, and AlbumPlaylistItem puts a
 * remove-from-playlist action ahead of those two. Neither keeps album data of its own. Each reads
 * fields of the passed Album, builds the cover URL, works out the favourite flag from the login
 * state and user id, and hands every user action back to the caller through its (Album) -> Unit
 * callbacks. The only local state is a remembered showMenu flag per item, which the dots button
 * opens and which dismissal or any menu choice clears.
 */
package com.galralor.theplug.model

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant

/**
 * Tap and long press on the whole card go to separate callbacks, while the dots button opens a
 * menu of further actions; the card itself never changes the album.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class)
@Composable
fun AlbumItem(
    album: Album,
    isLoggedIn: Boolean,
    currentUserUniqueId: String?,
    onAlbumClick: (Album) -> Unit,
    onAlbumLongClick: (Album) -> Unit,
    onAddAlbumToPlaylist: (Album) -> Unit,
    onDownloadAlbumSelected: (Album) -> Unit
) {
    // Remembered per item, so each row's menu opens and closes on its own and stays as it is
    // across recompositions of that row.
    var showMenu by remember { mutableStateOf(false) }
    // Joins the album image base URL with album.image and passes the result to
    // Constant.urlSpace.replace with "%20" as the replacement text; the result is the model given
    // to GlideImage below.
    val albumUrl = Constant.urlSpace.replace(Constant.baseAlbumImageUrl + album.image, "%20")
    // Both parts must hold: logged out always gives false, and a null playlist_user_id makes the
    // safe call yield null, which fails the == true check, so no heart is shown.
    val favourited = isLoggedIn && album.playlist_user_id?.contains(currentUserUniqueId ?: "") == true

    // combinedClickable splits a short tap (onAlbumClick) from a long press (onAlbumLongClick) on
    // the same card surface.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = { onAlbumClick(album) },
                onLongClick = { onAlbumLongClick(album) }
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF121212))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the progress_animation drawable while loading and the platform error icon if
            // the load fails, with Crop filling the 80dp rounded square without stretching.
            GlideImage(
                model = albumUrl,
                contentDescription = stringResource(R.string.album_name),
                modifier = Modifier.size(80.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
                requestBuilderTransform = {
                    it.placeholder(R.drawable.progress_animation).error(android.R.drawable.stat_notify_error)
                }
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the cover, heart and menu
            // button, so long names are ellipsized instead of pushing those controls off the row.
            Column(modifier = Modifier.weight(1f).align(Alignment.CenterVertically)) {
                Text(album.album_name, color = Color.White, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(album.album_artist_name, color = Color.LightGray, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null genre yields an empty Text, which still takes a slot in the spacedBy
                    // row, so the year and duration keep their 8dp offset from it.
                    Text(text = album.genre_name?.toString().orEmpty(), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    // The year is hidden when it is null or the placeholder "0000"; for example,
                    // "1999" shows and "0000" does not.
                    if (album.year != null && album.year != "0000") Text(text = album.year.toString(), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    // A length of 0 hides the duration. Otherwise the length and the stream_key
                    // string resource go to AppController.formatDurationInt, and toString() of its
                    // result is shown.
                    if (album.album_length != 0) Text(
                        text = AppController.formatDurationInt(album.album_length, AppController.appContext.getString(R.string.stream_key)).toString(),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The heart appears only when favourited is true, which needs a login and the current
            // user's id in playlist_user_id.
            if (favourited) {
                Icon(
                    painter = painterResource(R.drawable.ic_heart_box_white),
                    contentDescription = "Favourited",
                    modifier = Modifier.size(24.dp).padding(end = 4.dp),
                    tint = Color.White
                )
            }

            // The Box anchors the DropdownMenu to the dots button, so the menu opens next to it
            // rather than at the card's corner.
            Box {
                IconButton(
                    onClick = { showMenu = true },
                    modifier = Modifier.size(40.dp)
                ) {
                    // Color.Unspecified leaves the drawable's own colors untinted.
                    Icon(
                        painter = painterResource(R.drawable.album_dots_white),
                        contentDescription = stringResource(R.string.more_options),
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified
                    )
                }
                // Visibility follows showMenu only; an outside tap or back press triggers
                // onDismissRequest, which resets the flag.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(Color(0xFF1E1E1E))
                ) {
                    // Each item closes the menu before calling its callback, so the menu is
                    // already set to close if the callback navigates or opens a dialog.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.download)) },
                        onClick = { showMenu = false; onDownloadAlbumSelected(album) }
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.album_to_playlist_add)) },
                        onClick = { showMenu = false; onAddAlbumToPlaylist(album) }
                    )
                }
            }
        }
    }
}

/**
 * Builds the same card, favourite flag and cover request as AlbumItem. It takes one more callback,
 * onDeleteAlbumFromPlaylist, whose menu entry is listed first, so changes to the shared layout
 * have to be made in both functions.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalGlideComposeApi::class)
@Composable
fun AlbumPlaylistItem(
    album: Album,
    isLoggedIn: Boolean,
    currentUserUniqueId: String?,
    onAlbumClick: (Album) -> Unit,
    onAlbumLongClick: (Album) -> Unit,
    onDeleteAlbumFromPlaylist: (Album) -> Unit,
    onAddAlbumToPlaylist: (Album) -> Unit,
    onDownloadAlbumSelected: (Album) -> Unit
) {
    var showMenu by remember { mutableStateOf(false) }
    // Built the same way as in AlbumItem, so both variants request the same cover URL for the same
    // album.
    val albumUrl = Constant.urlSpace.replace(Constant.baseAlbumImageUrl + album.image, "%20")
    // Same rule as AlbumItem: no login or a null playlist_user_id means no heart, even though this
    // row already sits in a playlist.
    val favourited = isLoggedIn && album.playlist_user_id?.contains(currentUserUniqueId ?: "") == true

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = { onAlbumClick(album) },
                onLongClick = { onAlbumLongClick(album) }
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF121212))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlideImage(
                model = albumUrl,
                contentDescription = stringResource(R.string.album_name),
                modifier = Modifier.size(80.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
                requestBuilderTransform = {
                    it.placeholder(R.drawable.progress_animation).error(android.R.drawable.stat_notify_error)
                }
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f).align(Alignment.CenterVertically)) {
                Text(album.album_name, color = Color.White, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(album.album_artist_name, color = Color.LightGray, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // As in AlbumItem, a null genre still leaves an empty first slot in this meta
                    // row.
                    Text(text = album.genre_name?.toString().orEmpty(), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    // Hides a null or "0000" year the same way as AlbumItem.
                    if (album.year != null && album.year != "0000") Text(text = album.year.toString(), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    // A zero album_length leaves only genre and year in the row.
                    if (album.album_length != 0) Text(
                        text = AppController.formatDurationInt(album.album_length, AppController.appContext.getString(R.string.stream_key)).toString(),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (favourited) {
                Icon(
                    painter = painterResource(R.drawable.ic_heart_box_white),
                    contentDescription = "Favourited",
                    modifier = Modifier.size(24.dp).padding(end = 4.dp),
                    tint = Color.White
                )
            }

            // The Box keeps the three-item menu anchored to the dots button.
            Box {
                IconButton(
                    onClick = { showMenu = true },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.album_dots_white),
                        contentDescription = stringResource(R.string.more_options),
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified
                    )
                }
                // Only the menu items, or a dismissal, set showMenu back to false.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(Color(0xFF1E1E1E))
                ) {
                    // Removal goes only through onDeleteAlbumFromPlaylist; this item changes no
                    // list itself, and the row goes away only if the caller drops the album from
                    // the data it displays.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.remove_album_playlist)) },
                        onClick = { showMenu = false; onDeleteAlbumFromPlaylist(album) }
                    )
                    // Download and add-to-playlist match AlbumItem, each closing the menu first.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.download)) },
                        onClick = { showMenu = false; onDownloadAlbumSelected(album) }
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.album_to_playlist_add)) },
                        onClick = { showMenu = false; onAddAlbumToPlaylist(album) }
                    )
                }
            }
        }
    }
}
