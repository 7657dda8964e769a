/*
 * Gives every song row the same null content type, and an out-of-range index throws.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Song

internal class PlaylistSongContentTypeFunction(
	private val items: List<Song>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		items[index]
		return null
	}
}
