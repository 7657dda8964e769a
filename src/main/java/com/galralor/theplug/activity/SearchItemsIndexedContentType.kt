package com.galralor.theplug.activity

import com.galralor.theplug.model.Song

/**
 * Used as the lazy list's content type lookup, so items must match the list's count.
 */
class SearchItemsIndexedContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    // Items have no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
