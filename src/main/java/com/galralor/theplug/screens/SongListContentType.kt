package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

class SongListContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    // Every song row shares the same (null) content type
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though the song is discarded.
        items[index]
        return null
    }
}
