/*
 * Asks the view model to load the albums for the given artist ID.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.player.PlayerViewModel

suspend fun loadArtistAlbums(viewModel: PlayerViewModel, albumArtistID: Int) {
    viewModel.getArtistAlbums(albumArtistID)
}
