/*
 * Deletes each given track's offline file and removes each deleted track from songRemote. Any
 * failed deletion is recorded in the caller's flag, and the remaining songs are reloaded at the
 * end.
 */
package com.galralor.theplug.player

import android.app.Activity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.AudioModel
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal fun PlayerViewModel.deleteOfflineTracks(
    tracksToDelete: List<AudioModel>,
    activity: Activity,
    allClearedSuccessfully: Ref.BooleanRef
) {

    tracksToDelete.forEach { track ->

        val fileToDelete = File(track.filename)
        val isDeleted = AppController.deleteOfflineFile(
            activity,
            fileToDelete
        )

        if (isDeleted) {
            _uiState.update {
                val existing = it.songRemote
                // Matching is by id, so every entry that shares the track's id is removed.
                val filteredList = existing.filterNot { toDel ->
                    toDel.id == track.id
                }

                it.copy(songRemote = filteredList)
            }

        } else {
            // This function never sets the flag to true, so the caller must set it to true
            // beforehand.
            allClearedSuccessfully.element =
                false

        }
    }

    loadSongs(_uiState.value.songRemote)
}
