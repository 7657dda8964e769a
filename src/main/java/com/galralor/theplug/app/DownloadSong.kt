/*
 * Checks on an IO thread that the track URL exists, then either starts a single-track download
 * through AppController's permission flow with the song's details or shows the track-unavailable
 * toast.
 */
package com.galralor.theplug.app

import com.galralor.theplug.R
import com.galralor.theplug.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadSong(
    activity: android.app.Activity,
    audioLink: String,
    song: Song,
    albumId: Int,
    songList: List<Song>
) {
    val available = withContext(Dispatchers.IO) { isSongAvailable(audioLink) }
    if (available) {
        // The passed albumId, not a field of the song, is sent along with song.id and the whole
        // list.
        AppController.checkAppPermissionDownload(
            activity,
            audioLink,
            song.num,
            song.name,
            song.album_name,
            song.album_artist_name,
            song.album_image,
            "song",
            106,
            albumId,
            song.id,
            songList,
            Constant.DOWNLOAD_TYPE_SINGLE
        )
    } else {
        AppController.showToastShort(
            AppController.appContext.getString(R.string.track_unavailable_download)
        )
    }
}
