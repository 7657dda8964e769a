/*
 * Handles the delete action from the popup. It records the targeted album as selected and hides
 * the popup. It then asks AppController to remove the album from the named playlist, and
 * DeleteAlbumResultHandler receives the outcome.
 */
package com.galralor.theplug.screens

import androidx.compose.runtime.MutableState
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.player.PlayerViewModel

internal class DeleteAlbumClickHandler(
    private val album: Album,
    private val playlistName: String,
    private val selectedAlbumForPopup: MutableState<Album?>,
    private val showPopupByLongPress: MutableState<Boolean>,
    private val playerViewModel: PlayerViewModel,
) : (Album) -> Unit {
    override fun invoke(targetedAlbum: Album) {
        selectedAlbumForPopup.value = targetedAlbum
        showPopupByLongPress.value = false

        // The request fields come from the album given at construction, not from the invoke
        // argument.
        AppController.deleteFromPlaylist(
            album.album_name,
            AppController.user.uniqueId,
            album.id,
            album.playlist_id,
            2,
            playlistName,
            DeleteAlbumResultHandler(
                playerViewModel = playerViewModel,
                album = album,
            ),
        )
    }
}
