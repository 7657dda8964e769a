/*
 * Holds one album's artist, length, disc count and optional genre, year and file, plus the
 * playlist fields it was listed with. As a data class, two albums are equal only when all
 * twenty-two constructor properties match.
 */
package com.galralor.theplug.model

import java.io.Serializable

/**
 * Every property is a var, so a stored album can change in place, and its equality and hash code
 * follow the current values.
 */
data class Album
    (

        var id:Int,
        var album_name:String,
        var artist_name:String,
        var artist_id:Int,

        var album_artist_name:String,
        var album_artist_id:Int,
        var year:String? = null,
        var album_length:Int,

        var image:String,
        var ndisc:Int,
        var added:String? = null,
        var genre_name:String? = null,

        var album_file:String? = null,

        var playlist_user_id:String? = null,
        var playlist_albums_id:Int,
        var playlist_id:Int,
        var created_at:String? = null,

        var playlist_albums_album_id:Int ,
        var playlist_name:String? = null,
        var playlist_type_id:Int,
        var playlist_created_at:String? = null,
        var playlist_updated_at:String? = null
) : Serializable {
    /**
     * An empty album for the older lists, which fill its fields one by one from the JSON.
     */
    constructor() : this(0, "", "", 0, "", 0, null, 0, "", 0, null, null, null, null, 0, 0, null, 0, null, 0, null, null)
}
