/*
 * Turns a key function over index and song into a key lookup by index over items.
 */
package com.galralor.theplug.activity

import com.galralor.theplug.model.Song

class SearchItemsIndexedKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
