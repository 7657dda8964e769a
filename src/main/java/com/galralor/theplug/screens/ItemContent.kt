/*
 * Renders one offline song row for a lazy list by casting the item at the given index to Offline.
 * It highlights the row as playing when that song's id equals the player's current song id, and
 * wires the row's callbacks to the view model and to shared Compose state. A tap passes the row's
 * index from items, together with songArrayList, to playSong. Delete reaches the view model only
 * when an activity is present. Favorite and add-to-playlist both set targetedSong and open the
 * playlist selector, and favorite also gives long-press haptic feedback.
 */
package com.galralor.theplug.screens

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Offline
import com.galralor.theplug.model.OfflineListItem
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog
import java.util.ArrayList

class ItemContent(
    private val items: List<*>,
    private val viewModel: PlayerViewModel,
    private val songArrayList: ArrayList<Offline>,
    private val activity: Activity?,
    private val haptic: HapticFeedback,
    private val uiState: State<PlayerUiState>,
    private val targetedSong: MutableState<AudioModel?>,
    private val showPlaylistSelector: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the element at this index is not an Offline.
        val song = items[index] as Offline
        val songId = song.id
        val currentSongId = uiState.value.currentSongId
        // A null current id means nothing is loaded, so no row shows as playing.
        val isCurrentSong = currentSongId != null && songId == currentSongId

        OfflineListItem(
            song = song,
            isPlaying = isCurrentSong,
            onSongClick = { viewModel.playSong(index, songArrayList) },
            onDeleteClick = {
                ThePlugLog.e("OfflineScreen:", "Delete clicked on: ${song.filename}")
                activity?.let { viewModel.deleteOfflineSong(it, song) }
            },
            onFavoriteClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                targetedSong.value = song
                showPlaylistSelector.value = true
            },
            onAddToPlaylist = {
                targetedSong.value = song
                showPlaylistSelector.value = true
            }
        )
    }
}
