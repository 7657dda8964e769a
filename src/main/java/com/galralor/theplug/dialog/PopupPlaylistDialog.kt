/*
 * Builds the add-to-playlist picker: an alert with a New row, an Offline row for songs, and the
 * user's existing playlists for typeId. The playlists are fetched into a state list when the
 * dialog first composes, and again if typeId changes. Each playlist row is drawn by
 * PlaylistItemContent, which receives the shared isAddingToPlaylist flag along with onAdded. New
 * opens NewPlaylistDialog over the picker through the showNewPlaylist flag. PlaylistItemRow draws
 * a single playlist entry with its item count.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Playlist

/**
 * Adds an item to one of the user's playlists of its type: typeId 1 a song, 2 an album. itemId is
 * the song or album id and file its file under the songs URL. New creates a playlist holding the
 * item; for a song, Offline keeps the file on the device. onAdded runs after each successful add.
 */
@Composable
fun PopupPlaylistDialog(
    name: String,
    typeId: Int,
    itemId: Int,
    file: String,
    onDismiss: () -> Unit,
    onAdded: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val playlists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    val isAddingToPlaylist = remember { mutableStateOf(false) }
    var showNewPlaylist by remember { mutableStateOf(false) }

    // Keyed on typeId, so the fetch runs again only when the type changes, not on every
    // recomposition. Until the fetch fills playlists, the list is empty.
    LaunchedEffect(typeId) {
        fetchPlaylists(typeId, playlists)
    }

    // Drawn alongside the picker while the flag is true. Dismissing it only clears the flag, so
    // the picker stays open underneath.
    if (showNewPlaylist) {
        NewPlaylistDialog(
            name = name,
            playlistTypeId = typeId,
            id = itemId,
            onDismissRequest = { showNewPlaylist = false },
            onPlaylistCreatedRefresh = onAdded
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E1E),
        title = { Text(name, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                PopupPlaylistAction(R.drawable.ic_plus_white, stringResource(R.string.title_new)) {
                    showNewPlaylist = true
                }
                // Only a song can be kept offline
                if (typeId == 1) {
                    PopupPlaylistAction(R.drawable.ic_play_for_work_white_24dp, stringResource(R.string.offline)) {
                        // If no activity can be found from the context, the tap does nothing.
                        val activity = AppController.getFindActivity(context) ?: return@PopupPlaylistAction
                        // The file's URL is baseSongsUrl plus file, run through
                        // Constant.urlSpace.replace with %20.
                        val query = Constant.urlSpace.replace(Constant.baseSongsUrl + file, "%20")
                        // Needs more than 400 MB free
                        if (AppController.megAvailable > 400) {
                            AppController.offlineFileSize(activity, itemId, query)
                        } else {
                            AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                        }
                    }
                }
                // The same flag is handed to every playlist row below. The bar shows for as long
                // as it is true.
                if (isAddingToPlaylist.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Capped at 320dp, so a long list of playlists scrolls inside the dialog instead
                // of stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    val items = playlists.value
                    // No key is given, so rows are identified by their position in the list read
                    // from playlists.
                    items(
                        count = items.size,
                        contentType = ItemContentTypeAt(DefaultItemKey, items)
                    ) { index ->
                        PlaylistItemContent(items, index, coroutineScope, itemId, typeId, name, onAdded, isAddingToPlaylist)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button. It closes the picker through onDismiss, the same as an outside
                // tap.
                Text(stringResource(R.string.alert_dialog_cancel), color = MaterialTheme.colorScheme.primary)
            }
        }
    )
}

/**
 * One full-width tappable action line. icon is a drawable resource id, and it has no content
 * description because the label beside it says the same.
 */
@Composable
private fun PopupPlaylistAction(
    icon: Int,
    label: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(12.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * One playlist in the picker: its name and how many items it holds.
 */
@Composable
fun PlaylistItemRow(playlist: Playlist, onClick: () -> Unit) {
    // The name takes all the width the count does not need and is cut to one line with an
    // ellipsis. A null name shows as empty.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            playlist.playlist_name.orEmpty(),
            modifier = Modifier.weight(1f),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count sits in gray at the row's end, shown as a plain number.
        Text(playlist.item_count.toString(), color = Color.Gray)
    }
}
