package com.galralor.theplug.screens

import com.galralor.theplug.model.Album

internal class ArtistAlbumsListContentTypeFunction(
    private val items: List<Album>
) : Function1<Int, Any?> {
    // Every item shares the default (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Read only so an index outside items throws; the value is discarded.
        items[index]
        return null
    }
}
