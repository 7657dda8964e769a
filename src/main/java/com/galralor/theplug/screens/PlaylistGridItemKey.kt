/*
 * Turns a key function of index and playlist into an index-only one by looking up the playlist.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Playlist

internal class PlaylistGridItemKey(
    private val key: (Int, Playlist) -> Any,
    private val items: List<Playlist>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
