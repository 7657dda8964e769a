/*
 * Passes the playlist ID unchanged to the view model's getUserPlaylistAlbums call.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.player.PlayerViewModel

fun loadPlaylistAlbums(viewModel: PlayerViewModel, playlistID: Int) {
    viewModel.getUserPlaylistAlbums(playlistID)
}
