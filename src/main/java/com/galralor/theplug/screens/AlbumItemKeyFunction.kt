/*
 * Turns an (index, album) key function into an index-only one by looking up items[i].
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Album

class AlbumItemKeyFunction(
    private val key: (index: Int, item: Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
