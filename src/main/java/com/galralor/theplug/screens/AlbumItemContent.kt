/*
 * Renders one row of an album list as an AlbumPlaylistItem and wires each of its callbacks to a
 * small handler class from this package. The handlers share the MutableState flags passed in here.
 * As a result, long press, playlist picking, deletion and download all drive the same popup and
 * loading state that the owning screen reads. It is invoked once per index from a lazy list item
 * scope.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.AlbumPlaylistItem
import com.galralor.theplug.player.PlayerViewModel

class AlbumItemContent(
    private val items: List<Album>,
    private val onAlbumNavigate: (Album) -> Unit,
    private val playlistName: String,
    private val playerViewModel: PlayerViewModel,
    private val activity: ComponentActivity,
    private val selectedAlbumForPopup: MutableState<Album?>,
    private val showPopupByLongPress: MutableState<Boolean>,
    private val showPlaylistPickerWindow: MutableState<Boolean>,
    private val isFetchingSongs: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val album: Album = items[i]
        AlbumPlaylistItem(
            album = album,
            isLoggedIn = AppController.userRepository.isLoggedIn(),
            currentUserUniqueId = AppController.user.uniqueId,
            onAlbumClick = remember(onAlbumNavigate) { AlbumNavigateClick(onAlbumNavigate) },
            onAlbumLongClick = remember {
                LongPressAlbumHandler(
                    selectedAlbumForPopup = selectedAlbumForPopup,
                    showPopupByLongPress = showPopupByLongPress,
                )
            },
            onDeleteAlbumFromPlaylist = remember(album, playlistName, playerViewModel) {
                DeleteAlbumClickHandler(
                    album = album,
                    playlistName = playlistName,
                    selectedAlbumForPopup = selectedAlbumForPopup,
                    showPopupByLongPress = showPopupByLongPress,
                    playerViewModel = playerViewModel,
                )
            },
            onAddAlbumToPlaylist = remember {
                PlaylistPickerClickHandler(
                    selectedAlbumForPopup = selectedAlbumForPopup,
                    showPopupByLongPress = showPopupByLongPress,
                    showPlaylistPickerWindow = showPlaylistPickerWindow,
                )
            },
            onDownloadAlbumSelected = remember(activity) {
                DownloadAlbumClickHandler(
                    isFetchingSongs = isFetchingSongs,
                    activity = activity,
                )
            },
        )
    }
}
