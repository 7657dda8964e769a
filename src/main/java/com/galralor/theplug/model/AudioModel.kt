package com.galralor.theplug.model

/**
 * Every property is a mutable var. All but album_file, genre_name and year are non-null, so
 * implementers must always hold a value for each of those.
 */
interface AudioModel {

    var id: Int
    var album_id:Int
    var name:String
    var album_name:String
    var length:Int
    var filename:String
    var album_file:String?
    var song_url:String
    var album_image_url:String
    var num:Int
    var genre_name:String?
    var year:String?
    var album_length:Int
    var playlist_id:Int
    var artist_name:String
    var album_artist_name:String
}
