/*
 * Builds one row of a lazy song list by looking up the song at the requested index and passing it
 * to SongItem with its click handlers. A tap plays from that index, downloads through
 * AppController, or calls AppController.offlineSong after a long-press haptic. Adding to a
 * playlist writes the two mutable states that the caller observes. The row is flagged as playing
 * when its id equals the current song id in the player UI state.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Song
import com.galralor.theplug.model.SongItem
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

class SongListItemContent(
    private val items: List<Song>,
    private val viewModel: PlayerViewModel,
    private val songArrayList: ArrayList<Song>,
    private val activity: ComponentActivity,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val uiState: State<PlayerUiState>,
    private val targetedSong: MutableState<Song?>,
    private val showPlaylistSelector: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws.
        val song = items[index]
        // The row's index is used against songArrayList, so that list must keep the same order as
        // items. Otherwise a tap plays a different song. The target song is stored before the
        // selector flag is raised, so the selector already sees it when it opens.
        SongItem(
            viewModel = viewModel,
            song = song,
            index = index,
            isPlaying = song.id == uiState.value.currentSongId,
            onSongClick = { viewModel.playSong(index, songArrayList as List<AudioModel>) },
            onDownloadClick = { AppController.downloadSong(activity, song, songArrayList) },
            onFavoriteClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                AppController.offlineSong(activity, coroutineScope, song)
            },
            onAddToPlaylist = {
                targetedSong.value = song
                showPlaylistSelector.value = true
            }
        )
    }
}
