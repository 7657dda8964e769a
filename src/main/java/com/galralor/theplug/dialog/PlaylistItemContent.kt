/*
 * Renders one playlist row and, on tap, adds an item to that playlist with a remote call. The tap
 * handler skips taps while the caller's isAddingToPlaylist flag is set and checks connectivity
 * first. It then reports the PlaylistResult with a toast, and runs onSuccess only after a
 * successful add.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.player.PlaylistResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.PlaylistItemContent(
    items: List<Playlist>,
    index: Int,
    coroutineScope: CoroutineScope,
    itemId: Int,
    typeId: Int,
    name: String,
    onSuccess: () -> Unit,
    isAddingToPlaylist: MutableState<Boolean>
) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val item = items[index]
    PlaylistItemRow(
        playlist = item,
        onClick = remember<() -> Unit>(coroutineScope, itemId, item, typeId, name, onSuccess) {
            onClick@{
                // Ignore taps while a request is already running
                if (isAddingToPlaylist.value) return@onClick
                // An offline tap shows a toast and never sets the busy flag.
                if (!AppController.isNetworkConnected()) {
                    AppController.showToastShort(AppController.appContext.getString(R.string.network_a_must))
                    return@onClick
                }

                coroutineScope.launch {
                    isAddingToPlaylist.value = true
                    val result = AppController.addToPlaylistRemote(
                        AppController.user.uniqueId,
                        itemId,
                        item.id,
                        typeId
                    )
                    // Cleared as soon as the remote call returns, before any result handling.
                    isAddingToPlaylist.value = false

                    // Only SUCCESS refreshes playlists and calls onSuccess; the other results just
                    // show a toast.
                    when (result) {
                        PlaylistResult.SUCCESS -> {
                            AppController.triggerPlaylistRefresh()
                            // The message is name, a blank-space string, an add-to string, then
                            // the playlist name.
                            AppController.showToastShort(
                                name + AppController.appContext.getString(R.string.blank_space) +
                                        AppController.appContext.getString(R.string.add_to_space) +
                                        item.playlist_name
                            )
                            // For typeId 2 a preference flag is set to 1; other types leave it
                            // unchanged.
                            if (typeId == 2) {
                                AppController.prefs.putInt(
                                    AppController.appContext.getString(R.string.key_update_album_value),
                                    1
                                )
                            }
                            // Runs last, after the refresh, the toast and the preference write.
                            onSuccess()
                        }
                        PlaylistResult.ALREADY_EXISTS -> {
                            AppController.showToastShort(AppController.appContext.getString(R.string.already_in_playlist))
                        }
                        PlaylistResult.ERROR_ADDING -> {
                            AppController.showToastShort(AppController.appContext.getString(R.string.error_adding_playlist))
                        }
                        PlaylistResult.NETWORK_OR_PARSING_FAILURE -> {
                            AppController.showToastShort("Network execution error. Please try again.")
                        }
                    }
                }
            }
        }
    )
}
