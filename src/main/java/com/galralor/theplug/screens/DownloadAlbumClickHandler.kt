/*
 * Starts an album download. It raises the loading flag, then fetches the album's song list by its
 * id as a string. Success goes to AlbumSongsFetchedHandler and failure to
 * AlbumSongsFetchFailedHandler, and each of them lowers the flag again.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album

internal class DownloadAlbumClickHandler(
    private val isFetchingSongs: MutableState<Boolean>,
    private val activity: ComponentActivity,
) : (Album) -> Unit {
    override fun invoke(targetedAlbum: Album) {
        isFetchingSongs.value = true
        AppController.fetchAlbumSongList(
            targetedAlbum.id.toString(),
            AlbumSongsFetchedHandler(targetedAlbum, activity, isFetchingSongs),
            AlbumSongsFetchFailedHandler(isFetchingSongs),
        )
    }
}
