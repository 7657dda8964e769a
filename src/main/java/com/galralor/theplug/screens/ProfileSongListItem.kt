/*
 * Draws one row of a profile song list, called with a lazy item scope and the row's index. It
 * reads the song at that index, marks the row as playing when its id equals the current song id in
 * the player UI state, and passes remembered click handlers to ProfileListItem. The delete handler
 * calls AppController and, on success, updates the view model and triggers a playlist refresh. The
 * add-to-playlist handler only writes the shared targetedSong and showPlaylistSelector states.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.galralor.theplug.activity.AlbumDetailActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.ProfileListItem
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.CoroutineScope

class ProfileSongListItem(
    private val items: List<Song>,
    private val viewModel: PlayerViewModel,
    private val songArrayList: ArrayList<Song>,
    private val activity: ComponentActivity,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val uiState: State<*>,
    private val targetedSong: MutableState<Song?>,
    private val showPlaylistSelector: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The same object cast to AudioModel; a Song that is not an AudioModel makes this cast
        // throw.
        val song = item as AudioModel
        val songId = item.id
        val currentId = playerUiState(uiState).currentSongId
        // The null check keeps rows from being marked as playing when nothing is playing, even if
        // a song's id is itself null.
        val isCurrent = currentId != null && songId == currentId

        // Each handler is wrapped in remember, so the lambda is rebuilt only when one of its keys
        // changes. This one passes the row's index along with songArrayList, so the index is used
        // as a position in that list.
        val onPlay = remember(viewModel, index, songArrayList) {
            {
                viewModel.playSong(index, songArrayList)
            }
        }
        val onDelete = remember(item, viewModel) {
            {
                ThePlugLog.d("ProfileScreen:", "Delete Song ID: ${item.id}")
                AppController.deleteFromPlaylist(
                    item.name,
                    AppController.user.uniqueId,
                    item.id,
                    item.playlist_id,
                    1,
                    item.playlist_name
                ) { success ->
                    if (success) {
                        // The song is removed from state only after the server call reports
                        // success. The refresh follows it. A failure is only logged, and the row
                        // stays.
                        viewModel.removeSongFromState(item.id)
                        AppController.triggerPlaylistRefresh()
                        ThePlugLog.i("ProfileScreen:", "Delete successful")
                    } else {
                        ThePlugLog.e("ProfileScreen:", "Delete failed")
                    }
                }
            }
        }
        val onDownload = remember(activity, item, songArrayList) {
            {
                AppController.downloadSong(activity, item, songArrayList)
            }
        }
        // Long-press haptic feedback runs first, then the song is taken offline in the given
        // coroutine scope.
        val onOffline = remember(haptic, activity, coroutineScope, song) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                AppController.offlineSong(activity, coroutineScope, song)
            }
        }
        // Keyed on item alone; the two MutableState objects are captured from the constructor.
        val onAddToPlaylist = remember(item) {
            {
                targetedSong.value = item
                showPlaylistSelector.value = true
            }
        }
        val onAlbumClick = remember(item, activity) {
            {
                val rawAlbumUrl = Constant.baseSongsUrl + item.album_file
                // Each match of Constant.urlSpace in the joined base URL and album file is
                // replaced with %20.
                val encodedAlbumUrl = Constant.urlSpace.replace(rawAlbumUrl, "%20")
                ThePlugLog.i(
                    "ProfileScreen:",
                    "Album Clicked: ID: ${item.album_id} : $encodedAlbumUrl"
                )
                val intent = Intent(activity, AlbumDetailActivity::class.java)
                // The encoded URL goes under albumZipUrl, while album_file is passed unencoded as
                // well.
                intent.putExtra("album_id", item.album_id)
                intent.putExtra("album_name", item.album_name)
                intent.putExtra("artist_name", item.artist_name)
                intent.putExtra("album_artist_name", item.album_artist_name)
                intent.putExtra("albumZipUrl", encodedAlbumUrl)
                intent.putExtra("year", item.year)
                intent.putExtra("genre_name", item.genre_name)
                intent.putExtra("album_image_url", item.album_image_url)
                intent.putExtra("album_length", item.album_length)
                intent.putExtra("album_file", item.album_file)
                activity.startActivity(intent)
            }
        }

        ProfileListItem(
            viewModel = viewModel,
            song = song,
            index = index,
            isPlaying = isCurrent,
            onSongClick = onPlay,
            onDeleteClick = onDelete,
            onDownloadClick = onDownload,
            onFavoriteClick = onOffline,
            onAddToPlaylist = onAddToPlaylist,
            onGoToAlbumClick = onAlbumClick
        )
    }
}
