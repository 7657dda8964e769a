/*
 * Holds one track together with its album, artist and playlist-entry details in a single mutable
 * record. It implements AudioModel through the overridden properties and is Serializable, so a
 * whole Song can be passed on as one object.
 */
package com.galralor.theplug.model

import java.io.Serializable

/**
 * Being a data class, equals, hashCode and copy use all thirty properties. Two Songs with the same
 * id but different playlist fields, such as position or playlist_songs_id, are therefore unequal.
 * Only genre_name, album_file and year may be null.
 */
data class Song(
        override var id: Int,
        override var name: String,
        override var artist_name: String,
        override var length: Int,
        override var album_id: Int,
        override var num: Int,
        var artist_id: Int,
        var album_artist_id: Int,
        override var album_artist_name: String,
        override var filename: String,
        var album_image: String,
        var position: Int,
        override var genre_name: String?,
        override var album_name: String,
        override var album_file: String?,
        override var year: String?,
        override var album_length: Int,
        var ndisc: Int,
        var song_id : Int,
        var created_at : String,
        var playlist_songs_id : Int,
        override var playlist_id : Int,
        var playlist_user_id : String,
        var playlist_name : String,
        var item_count : Int,
        var playlist_type_id : Int,
        var playlist_created_at : String,
        var playlist_updated_at : String,
        override var song_url : String,
        override var album_image_url : String,

        ) : AudioModel, Serializable {
    /**
     * An empty song for the older lists, which fill its fields one by one from the JSON.
     */
    constructor() : this(0, "", "", 0, 0, 0, 0, 0, "", "", "", 0, null, "", null, null, 0, 0, 0, "", 0, 0, "", "", 0, 0, "", "", "", "")
}
