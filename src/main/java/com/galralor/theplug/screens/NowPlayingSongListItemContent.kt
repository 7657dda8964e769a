/*
 * Renders one row of a lazy song list: given a row index, it reads that song from items and builds
 * a NowPlayingListItem whose callbacks start playback, download, offline saving, playlist
 * selection and album navigation. Playback passes the row index together with songArrayList, not
 * items, so the index is looked up in songArrayList. Playlist selection does not act directly; it
 * writes the song into targetedSong and sets showPlaylistSelector to true.
 */
package com.galralor.theplug.screens

import android.app.Activity
import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.galralor.theplug.activity.AlbumDetailActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.NowPlayingListItem
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable item-content function type itself, so an instance can be passed
 * wherever a LazyItemScope row lambda taking an index is expected.
 */
class NowPlayingSongListItemContent(
    private val items: List<Song>,
    private val playerViewModel: PlayerViewModel,
    private val songArrayList: List<Song>,
    private val activity: Activity,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val uiState: State<PlayerUiState>,
    private val targetedSong: MutableState<Song?>,
    private val showPlaylistSelector: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list must request only
        // indices below items.size.
        val song = items[index]
        // Reading uiState.value inside this composable subscribes the row to the state, so
        // isCurrent is recomputed when currentSongId changes.
        NowPlayingListItem(
            playerViewModel = playerViewModel,
            song = song,
            isCurrent = song.id == uiState.value.currentSongId,
            onPlay = { playerViewModel.playSong(index, songArrayList) },
            onDownload = { AppController.downloadSong(activity, song, songArrayList) },
            onOffline = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                AppController.offlineSong(activity, coroutineScope, song)
            },
            onAddToPlaylist = {
                targetedSong.value = song
                showPlaylistSelector.value = true
            },
            onOpenAlbum = {
                val albumZipUrl =
                    Constant.urlSpace.replace(Constant.baseSongsUrl + song.album_file, "%20")
                ThePlugLog.i("NowPlayingScreen:", "Album Clicked: ID: ${song.album_id} : $albumZipUrl")
                val intent = Intent(activity, AlbumDetailActivity::class.java).apply {
                    // Each album field goes in as its own string-keyed extra, so
                    // AlbumDetailActivity must read them back under exactly these key strings.
                    putExtra("album_id", song.album_id)
                    putExtra("album_name", song.album_name)
                    putExtra("artist_name", song.artist_name)
                    putExtra("album_artist_name", song.album_artist_name)
                    putExtra("albumZipUrl", albumZipUrl)
                    putExtra("year", song.year)
                    putExtra("genre_name", song.genre_name)
                    putExtra("album_image_url", song.album_image_url)
                    putExtra("album_length", song.album_length)
                    putExtra("album_file", song.album_file)
                }
                activity?.startActivity(intent)
            },
        )
    }
}
