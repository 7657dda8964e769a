/*
 * Suspends while the view model fetches remote songs using the album's id.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Album
import com.galralor.theplug.player.PlayerViewModel

suspend fun fetchAlbumSongs(model: PlayerViewModel, album: Album) {
    model.fetchRemoteSongs(album.id)
}
