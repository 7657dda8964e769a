/*
 * Adapts an (index, item) key function to an index-only key by fetching the song first.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

class SongListKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
