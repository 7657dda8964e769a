/*
 * Turns a key function over index and song into an index-only key lookup.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

class SongListKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
