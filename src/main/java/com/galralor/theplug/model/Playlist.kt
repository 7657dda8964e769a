package com.galralor.theplug.model

import java.io.Serializable

/**
 * One of the user's playlists as the backend lists it. playlist_type_id 1 holds songs, 2 albums.
 */
class Playlist : Serializable {
    var id: Int = 0
    var playlist_name: String? = null
    var playlist_type_id: Int = 0
    var user_id: String? = null
    var item_count: Int = 0
    var created_at: String? = null
    var updated_at: String? = null
    var playlist_type_name: String? = null
    var playlist_image: String? = null
}
