/*
 * Draws one lazy-grid playlist cell, picked by index, and builds three callbacks for
 * PlaylistGridItem. A click calls the navigation callback. Rename and delete only set the matching
 * MutableState to this playlist.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Playlist

internal class PlaylistGridItemContent(
    private val items: List<Playlist>,
    private val onPlaylistClick: (Int, String, String, String) -> Unit,
    private val activity: ComponentActivity,
    private val playlistToRename: MutableState<Playlist?>,
    private val playlistToDelete: MutableState<Playlist?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val playlist = items[index]
        // Type id 2 gives "album" and any other id gives "song". A null name or image is passed as
        // an empty string, and the keyboard is closed after the callback.
        val onClick = {
            val playlistType = if (playlist.playlist_type_id == 2) "album" else "song"
            onPlaylistClick(playlist.id, playlist.playlist_name.orEmpty(), playlist.playlist_image.orEmpty(), playlistType)
            AppController.closeKeyboard(activity)
        }
        val onRename = { playlistToRename.value = playlist }
        val onDelete = { playlistToDelete.value = playlist }
        PlaylistGridItem(playlist, onClick, onRename, onDelete)
    }
}
