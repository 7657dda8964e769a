/*
 * Bundles everything the player screen shows into one data class: the queue and current index,
 * playback progress and track metadata, shuffle and repeat settings, details of the album being
 * viewed, the playlist name and a loading flag.
 */
package com.galralor.theplug.player

import android.net.Uri

import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Song

/**
 * currentIndex starts at -1, which is never a valid list index, so it must be set before it can be
 * used to read from currentPlayingList. songRemote is a var, so it can change after the object is
 * built.
 */
data class PlayerUiState(
    var songRemote : List<Song> = emptyList(),
    val currentPlayingList: List<AudioModel> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val currentPosition: Long = 0,
    val duration: Long = 0,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val currentSongId: Int? = 0,
    val currentArtworkUri: String = "",
    val shuffleModeEnabled: Boolean = false,
    val repeatMode: Int = 0,
    val viewedAlbumArtwork: Uri? = null,
    val viewedArtist: String = "",
    val viewedAlbum: String = "",
    val viewedYear: String? = "",
    val viewedGenre: String? = "",
    val viewedAlbumDuration: Int? = 0,
    val viewedAlbumFile: String? = "",
    val playlistName: String = "",
    val isLoading: Boolean = false
)
