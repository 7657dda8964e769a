/*
 * Turns a span function that also takes the playlist into one of scope and index. It looks the
 * playlist up by index, so an out-of-range index throws.
 */
package com.galralor.theplug.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.galralor.theplug.model.Playlist

internal class PlaylistGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Playlist) -> GridItemSpan,
    private val items: List<Playlist>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
