/*
 * Receives the delete outcome. On success it drops the album from the player view model's state
 * and stores 1 under the update-album preference key. On failure it only logs.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog

internal class DeleteAlbumResultHandler(
    private val playerViewModel: PlayerViewModel,
    private val album: Album,
) : (Boolean) -> Unit {
    override fun invoke(deleted: Boolean) {
        if (deleted) {
            playerViewModel.removeAlbumFromState(album.id)
            AppController.prefs.putInt(AppController.appContext.getString(R.string.key_update_album_value), 1)
            ThePlugLog.i("PlaylistAlbumsScreen:", "Delete successful")
        } else {
            // Nothing in state changes here, so the album stays listed.
            ThePlugLog.e("PlaylistAlbumsScreen:", "Delete failed")
        }
    }
}
