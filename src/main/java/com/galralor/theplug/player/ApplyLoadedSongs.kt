/*
 * Turns loaded songs into Media3 media items and puts album details into the player's UI state.
 * Each AudioModel becomes a MediaItem keyed by its song id, with album and song ids in its extras.
 * The UI state receives the Song list, a start index and the first song's album details with
 * fallback text. The built items are stored in pendingMediaItems, and any exception only logs and
 * ends loading.
 */
package com.galralor.theplug.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.flow.update

internal fun PlayerViewModel.applyLoadedSongs(
    modelList: List<AudioModel>,
    firstSong: Song?,
    songList: List<Song>
) {
    try {
        // Output order follows modelList, so item 0 here is the item that currentIndex 0 points at
        // below.
        val mediaItems = modelList.map { model ->
            val bundle = Bundle().apply {
                // These extras let the album and song ids be read back from the item's metadata
                // without parsing the media id string.
                putInt(
                    "ALBUM_ID",
                    model.album_id
                )
                putInt(
                    "SONG_ID",
                    model.id
                )
            }
            MediaItem.Builder()
                .setUri(model.song_url)
                .setMediaId(model.id.toString())
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(model.name)
                        .setArtist(model.artist_name)
                        .setAlbumTitle(model.album_name)
                        .setArtworkUri(
                            Uri.parse(
                                model.album_image_url
                            )
                        )
                        .setExtras(bundle)
                        .build()
                ).build()
        }

        _uiState.update {
            it.copy(
                songRemote = songList,
                currentIndex =
                    if (modelList.isNotEmpty())
                        0
                    else
                        -1,

                viewedAlbumArtwork = firstSong
                    ?.album_image_url
                    ?.let { url ->
                        Uri.parse(url)
                    },
                viewedArtist = firstSong
                    ?.album_artist_name
                    ?: "Unknown Artist",
                viewedAlbum = firstSong
                    ?.album_name
                    ?: "Unknown Album",
                viewedYear = firstSong
                    ?.year
                    ?: "Unknown Year",
                viewedGenre = firstSong
                    ?.genre_name
                    ?: "Unknown Genre",
                viewedAlbumDuration = firstSong
                    ?.album_length
                    ?: 0,
                viewedAlbumFile = firstSong
                    ?.album_file,
                isLoading = false
            )
        }

        pendingMediaItems = mediaItems

        pendingPlayIndex?.let {
            pendingPlayIndex = null
        }
    } catch (e: Exception) {
        // On failure songRemote keeps its previous value, and only isLoading is cleared.
        ThePlugLog.e(
            pvmTAG,
            "loadSongs: $e"
        )
        _uiState.update {
            it.copy(
                isLoading = false
            )
        }
    }
}
