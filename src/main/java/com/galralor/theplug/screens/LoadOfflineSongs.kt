/*
 * Passes the given song list straight to the view model's loadSongs; nothing else happens here.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Offline
import com.galralor.theplug.player.PlayerViewModel
import java.util.ArrayList

internal fun loadOfflineSongs(viewModel: PlayerViewModel, songArrayList: ArrayList<Offline>) {
    viewModel.loadSongs(songArrayList)
}
