/*
 * Wraps the navigation callback so the clicked album is passed straight through to it.
 */
package com.galralor.theplug.screens

import com.galralor.theplug.model.Album

internal class AlbumNavigateClick(
    private val onAlbumNavigate: (Album) -> Unit,
) : (Album) -> Unit {
    override fun invoke(clickedAlbum: Album) = onAlbumNavigate(clickedAlbum)
}
