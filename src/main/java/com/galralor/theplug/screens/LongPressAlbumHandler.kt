/*
 * On long press, stores the pressed album as the popup's subject and shows the popup; the other
 * handlers read or reset these same two states.
 */
package com.galralor.theplug.screens

import androidx.compose.runtime.MutableState
import com.galralor.theplug.model.Album

internal class LongPressAlbumHandler(
    private val selectedAlbumForPopup: MutableState<Album?>,
    private val showPopupByLongPress: MutableState<Boolean>,
) : (Album) -> Unit {
    override fun invoke(targetedAlbum: Album) {
        selectedAlbumForPopup.value = targetedAlbum
        showPopupByLongPress.value = true
    }
}
