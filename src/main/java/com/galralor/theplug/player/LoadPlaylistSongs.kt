/*
 * Fetches a playlist's songs, caches the parsed list under the playlist id, then loads it into the
 * player.
 */
package com.galralor.theplug.player

import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import kotlinx.coroutines.flow.update
import org.json.JSONArray

internal suspend fun PlayerViewModel.loadPlaylistSongs(playlistId: Int) {
    // The fetch is outside the try, so its exceptions reach the caller.
    val response = AppController.appRepository.fetchRemoteResponse(
        "getsongsplaylist",
        playlistId
    )

    try {
        val songsParsed = Constant.getSongResultArray(JSONArray(response))
        AppController.updateSongPlaylistPrefs(
            playlistId,
            songsParsed
        )
        loadSongs(songsParsed)
    } catch (e: Exception) {
        e.printStackTrace()
        // A parse failure leaves the song list unchanged and only ends loading.
        _uiState.update { it.copy(
            isLoading = false) }
    }
}
