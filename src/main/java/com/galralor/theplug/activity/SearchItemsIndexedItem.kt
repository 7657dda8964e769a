/*
 * Renders one row of a lazy song list. It takes the song at the given index and builds remembered
 * click handlers for play, download, offline save, add-to-playlist and open-album, then hands them
 * to NowPlayingListItem. Play and download read the whole list from searchResultsDelegate at click
 * time, not the items list, so the index used for playback has to point into those results. Adding
 * to a playlist only writes targetedSongDelegate and showPlaylistSelectorDelegate; nothing in this
 * class reads them back.
 */
package com.galralor.theplug.activity

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.NowPlayingListItem
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog
import android.content.Intent
import kotlinx.coroutines.CoroutineScope

class SearchItemsIndexedItem(
    private val items: List<Song>,
    private val playerViewModel: PlayerViewModel,
    private val searchResultsDelegate: State<List<Song>>,
    private val activity: ComponentActivity,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val uiStateDelegate: State<PlayerUiState>,
    private val targetedSongDelegate: MutableState<Song?>,
    private val showPlaylistSelectorDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if index is outside the range of items.
        val song = items[index]
        // Reading the State's value during composition ties this row to it, so a change of current
        // song recomposes the row and moves the highlight.
        val currentSongId = uiStateDelegate.value.currentSongId
        // The key is the state holder, not its value, because the lambda reads
        // searchResultsDelegate.value only when clicked and so sees the list as it is at that
        // moment.
        val playSong = remember(playerViewModel, index, searchResultsDelegate) {
            {
                playerViewModel.playSong(
                    index = index,
                    songList = searchResultsDelegate.value as ArrayList<AudioModel>,
                )
            }
        }
        // Captures song directly but takes the full results list at click time, and passes both to
        // AppController.downloadSong.
        val downloadSong = remember(activity, song, searchResultsDelegate) {
            {
                AppController.downloadSong(
                    context = activity,
                    song = song,
                    downloadSongs = searchResultsDelegate.value as ArrayList<Song>,
                )
            }
        }
        // Gives long-press haptic feedback first, then passes the song and this scope to
        // AppController.offlineSong.
        val offlineSong = remember(haptic, activity, coroutineScope, song) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                AppController.offlineSong(
                    context = activity,
                    coroutineScope = coroutineScope,
                    offlineAudioModel = song,
                )
            }
        }
        val selectSongForPlaylist = remember(song) {
            {
                targetedSongDelegate.value = song
                showPlaylistSelectorDelegate.value = true
            }
        }
        val openAlbum = remember(song, activity) {
            {
                // The archive URL is Constant.baseSongsUrl plus album_file, and every match of the
                // Constant.urlSpace pattern is replaced with %20. For example, if the pattern
                // matches spaces, a file named "My Album.zip" gives a URL ending in
                // "My%20Album.zip".
                val albumLocation = Constant.baseSongsUrl + song.album_file
                val albumName = Constant.urlSpace.replace(albumLocation, "%20")
                ThePlugLog.i("Search Activity:", "Album Clicked: ID: ${song.album_id} : $albumName")
                // The albumZipUrl extra carries the encoded URL, while album_file carries the raw
                // file name.
                val intent = Intent(activity, AlbumDetailActivity::class.java).apply {
                    putExtra("album_id", song.album_id)
                    putExtra("album_name", song.album_name)
                    putExtra("artist_name", song.artist_name)
                    putExtra("album_artist_name", song.album_artist_name)
                    putExtra("albumZipUrl", albumName)
                    putExtra("year", song.year)
                    putExtra("genre_name", song.genre_name)
                    putExtra("album_image_url", song.album_image_url)
                    putExtra("album_length", song.album_length)
                    putExtra("album_file", song.album_file)
                }
                activity.startActivity(intent)
            }
        }
        // isCurrent needs a non-null current id equal to song.id, so no row is highlighted while
        // no song is current.
        NowPlayingListItem(
            playerViewModel = playerViewModel,
            song = song,
            isCurrent = currentSongId != null && currentSongId == song.id,
            onPlay = playSong,
            onDownload = downloadSong,
            onOffline = offlineSong,
            onAddToPlaylist = selectSongForPlaylist,
            onOpenAlbum = openAlbum,
        )
    }
}
