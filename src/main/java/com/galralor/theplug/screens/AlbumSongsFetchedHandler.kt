/*
 * Success callback for the album song fetch: it clears the loading flag and starts a ZIP download
 * of the album with the fetched song list.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Song

internal class AlbumSongsFetchedHandler(
    private val targetedAlbum: Album,
    private val activity: ComponentActivity,
    private val isFetchingSongs: MutableState<Boolean>,
) : (ArrayList<Song>) -> Unit {
    override fun invoke(parsedSongList: ArrayList<Song>) {
        isFetchingSongs.value = false
        // The URL joins Constant.baseSongsUrl with the album's album_file, and
        // Constant.urlSpace.replace then puts %20 in place of its matches.
        val albumZipUrl: String = Constant.urlSpace.replace(Constant.baseSongsUrl + targetedAlbum.album_file, "%20")

        AppController.downloadAlbum(activity, albumZipUrl, parsedSongList, "ZIP")
    }
}
