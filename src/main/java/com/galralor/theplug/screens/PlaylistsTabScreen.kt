/*
 * Shows the user's playlists from PlaylistsViewModel in a two-column grid, with a case-insensitive
 * name filter from query, and a spinner or an empty-state layout in place of the grid. The
 * playlist to rename and the playlist to delete are kept in two remembered states. The tiles set
 * them, and the dialogs at the end of PlaylistsTabScreen read and clear them. Loading is driven by
 * AppController.playlistRefresh: each new value reruns the effect that copies the sync preference
 * into the view model and reloads from its local cache. A confirmed delete asks AppController to
 * delete the playlist, then drops it from the view model's state straight away.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.RenamePlaylistDialog
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.ui.theme.RefreshFallbackLayout
import com.galralor.theplug.viewmodel.PlaylistsViewModel
import java.util.Locale

/**
 * The signed-in user's playlists as a grid, filtered by the search query. A tap opens the playlist
 * (id, name, image, "album" or "song"); each tile's menu renames or deletes it. Pull to refresh
 * fetches the whole list again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsTabScreen(
    query: String,
    playlistsViewModel: PlaylistsViewModel,
    playerViewModel: PlayerViewModel,
    onPlaylistSelected: (Int, String, String, String) -> Unit
) {
    // The screen must be hosted in a ComponentActivity, or this cast throws. The activity is
    // handed to the tiles and is used for the delete call and the offline toast text.
    val activity = LocalContext.current as ComponentActivity
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // three values stop updating while the screen is in the background.
    val playlists by playlistsViewModel.playlistsState.collectAsStateWithLifecycle()
    val isRefreshing by playlistsViewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoading by playlistsViewModel.isLoading.collectAsStateWithLifecycle()

    // Null means no dialog is open. Holding the whole Playlist gives the dialogs its name, id and
    // type without another lookup.
    val playlistToRename = remember { mutableStateOf<Playlist?>(null) }
    val playlistToDelete = remember { mutableStateOf<Playlist?>(null) }

    // Recomputed only when playlists or query change. A blank query such as " " returns the list
    // unfiltered. Otherwise both sides are lowercased, so "rock" matches "Classic Rock", and a
    // playlist with a null name matches no non-blank query.
    val filteredPlaylists = remember(playlists, query) {
        if (query.isBlank()) playlists
        else playlists.filter {
            it.playlist_name.orEmpty().lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
        }
    }

    // The value itself is never read below; it serves only as the LaunchedEffect key, so each new
    // emission restarts the effect.
    val refresh by AppController.playlistRefresh.collectAsStateWithLifecycle()

    // Shows the cached playlists, then asks the server whether they changed; again on each refresh trigger
    LaunchedEffect(refresh) {
        // syncDatePref is refreshed from AppController on every run, before the reload call.
        playlistsViewModel.syncDatePref = AppController.getPlaylistUpdatePref()
        playlistsViewModel.reloadFromLocalCache()
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { playlistsViewModel.forceFullRefresh() },
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
    ) {
        // These branches test the unfiltered playlists, so a query that matches nothing gives an
        // empty grid rather than the "no playlist" message.
        when {
            // The spinner appears only when nothing is loaded yet. A load over an existing list
            // keeps the grid, and the pull indicator follows isRefreshing instead.
            isLoading && playlists.isEmpty() -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Reached when not loading and the list is empty. Its button calls the same
            // forceFullRefresh as the pull gesture.
            playlists.isEmpty() -> {
                RefreshFallbackLayout(
                    onRefresh = { playlistsViewModel.forceFullRefresh() },
                    Modifier.align(Alignment.Center),
                    message = stringResource(R.string.no_playlist)
                )
            }

            else -> {
                // The 80dp bottom padding lets the last row scroll clear of the bottom edge.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The key lambda returns playlist.id, so ids must be unique within
                    // filteredPlaylists, because the lazy grid rejects duplicate keys. The span
                    // lambda gives each tile a single cell. The content builder gets the two
                    // dialog states, which is how a tile's menu opens the dialogs below.
                    items(
                        filteredPlaylists.size,
                        key = PlaylistGridItemKey({ _, playlist -> playlist.id }, filteredPlaylists),
                        span = PlaylistGridItemSpan({ _, _, _ -> GridItemSpan(1) }, filteredPlaylists),
                        contentType = PlaylistGridItemContentType(filteredPlaylists)
                    ) { index ->
                        PlaylistGridItemContent(filteredPlaylists, onPlaylistSelected, activity, playlistToRename, playlistToDelete)(this, index)
                    }
                }
            }
        }
    }

    // The dialog stays composed while playlistToRename is non-null. Dismissing it clears that
    // state and asks the view model to check for playlist changes, and a completed rename triggers
    // the same check.
    playlistToRename.value?.let { playlist ->
        RenamePlaylistDialog(
            currentName = playlist.playlist_name.orEmpty(),
            playlistId = playlist.id,
            playerViewModel = playerViewModel,
            onDismissRequest = {
                playlistToRename.value = null
                playlistsViewModel.checkPlaylistUpdate()
            },
            onPlaylistRenamedRefresh = { playlistsViewModel.checkPlaylistUpdate() }
        )
    }

    // Confirm clears playlistToDelete first, so the dialog closes whether or not the delete goes
    // ahead. When offline, nothing is deleted and only a toast is shown.
    playlistToDelete.value?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistToDelete.value = null },
            containerColor = Color(0xFF1E1E1E),
            title = { Text(playlist.playlist_name.orEmpty(), color = Color.White) },
            text = { Text(stringResource(R.string.delete) + "?", color = Color.LightGray) },
            confirmButton = {
                TextButton(onClick = {
                    playlistToDelete.value = null
                    if (AppController.isNetworkConnected()) {
                        AppController.deletePlaylist(activity, playlist.playlist_name, playlist.id, playlist.playlist_type_id)
                        // Called right after deletePlaylist returns, so the tile disappears
                        // without waiting for a refresh.
                        playlistsViewModel.removePlaylistFromState(playlist)
                    } else {
                        AppController.showToastLong(activity.getString(R.string.network_a_must))
                    }
                }) { Text(stringResource(R.string.delete), color = Color.Red) }
            },
            dismissButton = {
                TextButton(onClick = { playlistToDelete.value = null }) {
                    Text(stringResource(R.string.alert_dialog_cancel))
                }
            }
        )
    }
}

/**
 * One playlist tile: its name, how many songs or albums it holds, and a menu to rename or delete it.
 */
@Composable
fun PlaylistGridItem(
    playlist: Playlist,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    // Each tile keeps its own menu state, so opening one tile's menu leaves the others closed.
    var showMenu by remember { mutableStateOf(false) }
    val count = playlist.item_count
    // Type id 2 is counted in albums and any other type in songs, with the singular form only for
    // 1: a count of 1 gives "1 album", and 0 gives "0 albums". The count text's colour follows the
    // same type rule.
    val countText = if (playlist.playlist_type_id == 2) {
        if (count == 1) "$count album" else "$count albums"
    } else {
        if (count == 1) "$count song" else "$count songs"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1E1E1E), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the menu button doesn't use, which keeps the
        // button at the end. Long names are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                playlist.playlist_name.orEmpty(),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                countText,
                color = if (playlist.playlist_type_id == 2) Color(0xFF64B5F6) else Color(0xFF66BB6A),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The Box makes the button the anchor, so the dropdown opens next to it.
        Box {
            IconButton(onClick = { showMenu = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.more_options), tint = Color.White)
            }
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                modifier = Modifier.background(Color(0xFF1E1E1E))
            ) {
                // Both items close the menu before running their callback, so the menu is gone
                // when the rename or delete dialog appears.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.rename)) },
                    onClick = { showMenu = false; onRename() }
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.delete)) },
                    onClick = { showMenu = false; onDelete() }
                )
            }
        }
    }
}
