/*
 * Moves from the long-press popup to the playlist picker. It records the targeted album, hides the
 * popup and opens the picker window, all through state shared with the other handlers.
 */
package com.galralor.theplug.screens

import androidx.compose.runtime.MutableState
import com.galralor.theplug.model.Album

internal class PlaylistPickerClickHandler(
    private val selectedAlbumForPopup: MutableState<Album?>,
    private val showPopupByLongPress: MutableState<Boolean>,
    private val showPlaylistPickerWindow: MutableState<Boolean>,
) : (Album) -> Unit {
    override fun invoke(targetedAlbum: Album) {
        selectedAlbumForPopup.value = targetedAlbum
        showPopupByLongPress.value = false
        showPlaylistPickerWindow.value = true
    }
}
