/*
 * Adapts a key function that takes an index and a song into an index-only key lookup over the
 * list.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

internal class PlaylistSongKeyFunction(
	private val key: (index: Int, item: Song) -> Any,
	private val items: List<Song>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
