package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

// Content type of a row: every row shares the same (null) type.
class SongListItemLookup(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still indexed so an out-of-range index throws, the same as in the key lambda.
        items[index]
        return null
    }
}
