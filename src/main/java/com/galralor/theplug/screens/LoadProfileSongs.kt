/*
 * Asks the player view model to fetch the profile's songs.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.player.PlayerViewModel

fun loadProfileSongs(viewModel: PlayerViewModel) {
    viewModel.getProfileSongs()
}
