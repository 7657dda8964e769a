/*
 * Builds a list key for each index by passing the index and its album to the given key lambda.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Album

internal class ArtistAlbumsListKeyFunction(
    private val key: (index: Int, item: Album) -> Any,
    private val items: List<Album>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
