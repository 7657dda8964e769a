/*
 * Loads the current user's playlists of the given type through AppController and publishes the
 * result into the supplied Compose state.
 */
package com.galralor.theplug.dialog

import androidx.compose.runtime.MutableState
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Playlist

suspend fun fetchPlaylists(typeId: Int, playlists: MutableState<List<Playlist>>) {
    val result = AppController.fetchPlaylistsDirectly(
        AppController.user.uniqueId,
        typeId.toString()
    )
    // Replaces the whole list; readers of this state see the new value.
    playlists.value = result
}
