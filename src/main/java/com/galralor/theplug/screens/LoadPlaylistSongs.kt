/*
 * Suspends until the player view model has loaded the named playlist's songs by id.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.player.PlayerViewModel

suspend fun loadPlaylistSongs(viewModel: PlayerViewModel, playlistId: Int, playlistName: String) {
	viewModel.getSongsPlaylist(playlistId, playlistName);
}
