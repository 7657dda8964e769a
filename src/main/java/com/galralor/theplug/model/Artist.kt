/*
 * Serializable artist record filled field by field. Equality and hashing use album_artist_id
 * alone, so entries sharing it collapse to one in hash sets and maps.
 */
package com.galralor.theplug.model

import java.io.Serializable

class Artist : Serializable {
    var artist_id: Int = 0
    var artist_name: String? = null
    var added: String? = null
    var album_artist_id: Int = 0
    var album_artist_name: String? = null

    // Identity is based on the album artist only
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        // Result starts at 1, so the hash is 31 + album_artist_id; an id of 7 gives 38.
        result = prime * result + album_artist_id
        return result
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj == null)
            return false
        if (javaClass != obj.javaClass)
            return false
        val other = obj as Artist
        if (album_artist_id != other.album_artist_id)
            return false
        return true
    }

}
