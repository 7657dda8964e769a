/*
 * Renders one album row of a lazy list by index and wires the row's callbacks to MutableState
 * flags owned by the caller. A long press selects the album and raises the popup flag.
 * Add-to-playlist lowers the popup flag and raises the playlist picker flag. Download raises a
 * fetching flag, fetches the album's song list, and lowers the flag on success and on failure. On
 * success it starts a ZIP download from a URL built from the base songs URL and the album file.
 * The screen that owns these states reads them to decide which window or progress state to show.
 */
package com.galralor.theplug.screens

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.AlbumItem

internal class ArtistAlbumsListItemContent(
    private val items: List<Album>,
    private val onAlbumNavigate: (album: Album) -> Unit,
    private val haptic: HapticFeedback,
    private val activity: Activity,
    private val selectedAlbumForPopup: MutableState<Album?>,
    private val showPopupByLongPress: MutableState<Boolean>,
    private val showPlaylistPickerWindow: MutableState<Boolean>,
    private val isFetchingSongs: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexing throws if index is outside items, so the list's item count must come from this
        // same list.
        val currentItem = items[index]
        run {
            // Each callback is wrapped in remember, so the same lambda instance is reused across
            // recompositions and rebuilt only when its key changes; the add-to-playlist lambda has
            // no key and is never rebuilt.
            AlbumItem(
                album = currentItem,
                isLoggedIn = AppController.userRepository.isLoggedIn(),
                currentUserUniqueId = AppController.user.uniqueId,
                onAlbumClick = remember(onAlbumNavigate) {
                    { clickedAlbum: Album ->
                        onAlbumNavigate(clickedAlbum)
                    }
                },
                onAlbumLongClick = remember(haptic) {
                    { targetedAlbum: Album ->
                        // Long press selects the album and opens its popup
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        selectedAlbumForPopup.value = targetedAlbum
                        showPopupByLongPress.value = true
                    }
                },
                onAddAlbumToPlaylist = remember {
                    { targetedAlbum: Album ->
                        // Switch from the popup to the playlist picker for this album
                        selectedAlbumForPopup.value = targetedAlbum
                        // The album stays in selectedAlbumForPopup while the popup flag is
                        // lowered, so the selection carries over when the picker flag is raised.
                        showPopupByLongPress.value = false
                        showPlaylistPickerWindow.value = true
                    }
                },
                onDownloadAlbumSelected = remember(activity) {
                    { targetedAlbum: Album ->
                        isFetchingSongs.value = true
                        // The fetching flag is set before this call and cleared in both callbacks,
                        // so a failed fetch does not leave it stuck on true.
                        AppController.fetchAlbumSongList(
                            albumID = targetedAlbum.id.toString(),
                            onSuccess = { parsedSongList ->
                                isFetchingSongs.value = false

                                val rawUrl = "${Constant.baseSongsUrl}${targetedAlbum.album_file}"
                                val formattedUrl = Constant.urlSpace.replace(rawUrl, "%20")

                                AppController.downloadAlbum(
                                    activity = activity,
                                    albumUrl = formattedUrl,
                                    songList = parsedSongList,
                                    name = "ZIP"
                                )
                            },
                            onFailure = {
                                isFetchingSongs.value = false

                                AppController.showToastShort("Failed to fetch album tracks.")
                            }
                        )
                    }
                }
            )
        }
    }
}
