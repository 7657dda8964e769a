/*
 * Turns an (index, song) key function into an index-only one by looking up the song at each index.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

class ProfileSongListKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
