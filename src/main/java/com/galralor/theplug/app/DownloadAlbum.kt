/*
 * Checks on an IO thread whether the album file exists, stores the answer in the caller's
 * BooleanRef, then either stops with a toast or hands the download to AppController's permission
 * flow with the first song's album details.
 */
package com.galralor.theplug.app

import com.galralor.theplug.R
import com.galralor.theplug.model.Song
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAlbum(
    isAvailable: Ref.BooleanRef,
    downloadType: String,
    songList: ArrayList<Song>?,
    activity: android.app.Activity,
    albumFileUrl: String,
    firstSong: Song?
) {
    val available = withContext(Dispatchers.IO) { isAlbumAvailable(albumFileUrl) }
    isAvailable.element = available
    // Only ZIP downloads need the album file; when the file is missing, a TRACK_LIST download
    // still continues.
    if (downloadType == "ZIP" && !isAvailable.element) {
        AppController.showToastShort(AppController.appContext.getString(R.string.album_zip_unavailable_download))
        return
    }

    if (downloadType == "TRACK_LIST") {
        // A null list is let through; only an empty one stops the download.
        if (songList != null && songList.isEmpty()) {
            AppController.showToastShort("No songs found in this list")
            return
        }
    }

    AppController.checkAppPermissionDownload(
        activity,
        albumFileUrl,
        0,
        null,
        firstSong?.album_name,
        firstSong?.album_artist_name,
        "",
        "album",
        105,
        firstSong?.album_id ?: 0,
        firstSong?.song_id ?: 0,
        songList,
        downloadType
    )
}
