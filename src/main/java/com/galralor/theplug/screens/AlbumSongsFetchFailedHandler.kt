/*
 * Failure callback for the album song fetch: it clears the loading flag set by
 * DownloadAlbumClickHandler, then shows a short toast.
 */
package com.galralor.theplug.screens

import androidx.compose.runtime.MutableState
import com.galralor.theplug.app.AppController

internal class AlbumSongsFetchFailedHandler(
    private val isFetchingSongs: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isFetchingSongs.value = false
        AppController.showToastShort("Failed to fetch album tracks.")
    }
}
