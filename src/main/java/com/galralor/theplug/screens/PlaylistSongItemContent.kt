/*
 * Renders one row of a lazy song list and wires up its actions. The song is looked up by index and
 * marked playing when its id matches the current song id in the UI state. It gets callbacks to
 * play, delete, download, save offline, add to a playlist, or open the album screen with the
 * album's details passed as intent extras. Add-to-playlist only sets the caller-owned
 * targeted-song and selector-visibility state.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

/**
 * Holds every dependency the row callbacks need, so one instance can serve as the item content
 * lambda of a lazy list.
 */
internal class PlaylistSongItemContent(
	private val items: List<Song>,
	private val viewModel: PlayerViewModel,
	private val songArrayList: ArrayList<Song>,
	private val playlistId: Int,
	private val playlistName: String,
	private val activity: ComponentActivity,
	private val haptic: HapticFeedback,
	private val coroutineScope: CoroutineScope,
	private val uiState: State<*>,
	private val targetedSong: MutableState<Song?>,
	private val showPlaylistSelector: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(
		scope: LazyItemScope,
		index: Int
	) {
		// An index outside items throws here. Playback passes this same index into songArrayList
		// rather than items, so a click plays whatever song sits at that position in
		// songArrayList.
		val song = items[index]
		// isPlaying is true only when a current song id exists and equals this song's id. A null
		// id yields false through the == true check.
		ProfileListItem(
			viewModel = viewModel,
			song = song as AudioModel,
			index = index,
			isPlaying = playerUiState(uiState).currentSongId?.let { currentId -> song.id == currentId } == true,
			onSongClick = { viewModel.playSong(index, songArrayList) },
			onDeleteClick = {
				AppController.deleteFromPlaylist(
					song.name,
					AppController.user.uniqueId,
					song.id,
					playlistId,
					1,
					playlistName
				) { success ->
					if (success) {
						// This runs only on success: the song leaves view model state by id, then
						// the playlist refresh is triggered. On failure neither happens and only
						// an error is logged.
						viewModel.removeSongFromState(song.id)
						AppController.triggerPlaylistRefresh()
						ThePlugLog.i("PlaylistSongsScreen:", "Delete successful")
					} else {
						ThePlugLog.e("PlaylistSongsScreen:", "Delete failed")
					}
				}
			},
			onDownloadClick = { AppController.downloadSong(activity, song, songArrayList) },
			onFavoriteClick = {
				haptic.performHapticFeedback(HapticFeedbackType.LongPress)
				AppController.offlineSong(activity, coroutineScope, song)
			},
			onAddToPlaylist = {
				setTargetedSong(targetedSong, song)
				setPlaylistSelectorShown(showPlaylistSelector, true)
			},
			onGoToAlbumClick = {
				val albumZipUrl =
					Constant.baseSongsUrl + song.album_file
				val urlWithSpaces =
					Constant.urlSpace.replace(albumZipUrl, "%20")
				ThePlugLog.i("PlaylistSongsScreen:", "Album Clicked: ID: " + song.album_id + " : " + urlWithSpaces)
				val intent = Intent(
					activity,
					AlbumDetailActivity::class.java
				)
				intent.putExtra("album_id", song.album_id)
				intent.putExtra("album_name", song.album_name)
				intent.putExtra("artist_name", song.artist_name)
				intent.putExtra("album_artist_name", song.album_artist_name)
				intent.putExtra("albumZipUrl", urlWithSpaces)
				intent.putExtra("year", song.year)
				intent.putExtra("genre_name", song.genre_name)
				intent.putExtra("album_image_url", song.album_image_url)
				intent.putExtra("album_length", song.album_length)
				intent.putExtra("album_file", song.album_file)
				activity.startActivity(intent)
			}
		)
	}
}
