package com.galralor.theplug.screens

import com.galralor.theplug.model.Playlist

internal class PlaylistGridItemContentType(
    private val items: List<Playlist>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      // The item is read for the bounds check only; no content type is set.
      items[index]
      // Returning null for every index puts all items in a single content type.
      return null
    }
}
