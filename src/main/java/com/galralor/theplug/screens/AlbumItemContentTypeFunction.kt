package com.galralor.theplug.screens

import com.galralor.theplug.model.Album

class AlbumItemContentTypeFunction(
    private val items: List<Album>,
) : (Int) -> Any? {
    // Items carry no content type; the item is only looked up.
    override fun invoke(i: Int): Any? {
        // An out-of-range i still throws here, as in the key function.
        items[i]
        return null
    }
}
