/*
 * Content-type function for a lazy song list: looks up the song by index, always returns null.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

class ProfileSongListContentType(
    private val items: List<Song>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
