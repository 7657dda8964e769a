package com.galralor.theplug.model

import java.io.Serializable

/**
 * A song file kept on the device, as the offline scan finds it. time is the length in
 * milliseconds and track the track number; filename and song_url both hold the file's path.
 */
class Offline(
    override var id: Int,
    override var filename: String,
    override var name: String,
    override var album_name: String,
    override var artist_name: String,
    var album_artist: String?,
    var time: Int,
    var track: Int,
    override var album_image_url: String,
    override var song_url: String,
    override var album_id: Int,
    override var year: String?,
    var type: String?,
    var bitrate: String?,
    var userfav: Int,
    var likedv: Int
) : AudioModel, Serializable {

    override var length: Int
        get() = time
        set(value) { time = value }
    override var num: Int
        get() = track
        set(value) { track = value }
    override var album_artist_name: String
        get() = album_artist ?: artist_name
        set(value) { album_artist = value }
    override var album_file: String? = null
    override var genre_name: String? = null
    override var album_length: Int = 0
    override var playlist_id: Int = 0

    // Names the older offline list reads
    val data: String get() = filename
    val title: String get() = name
    val duration: Int get() = time
    val album: String get() = album_name
    val artist: String get() = artist_name
}
