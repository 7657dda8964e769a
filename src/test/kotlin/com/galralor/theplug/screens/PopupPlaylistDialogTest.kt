/*
 * Shows PopupPlaylistDialog directly for a signed-in user and creates a playlist through its "New"
 * flow. It then checks that the server holds one playlist with one item and that the reopened
 * picker shows that count.
 */
package com.galralor.theplug.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galralor.theplug.BackendTest
import com.galralor.theplug.dialog.PopupPlaylistDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PopupPlaylistDialogTest : BackendTest() {
    private val compose = screensComposeRule()

    @get:Rule
    val rules = screensRules(compose)

    /** Signs in, adds "Blue Hour" (song 12) to a new playlist "Evening" and reopens the picker. */
    private fun addSongToNewPlaylist(user: String) {
        signIn(user)
        var added = 0
        // Setting this state to false and back removes the dialog from composition and restores
        // it, so it is rebuilt and loads the playlists again.
        val open = androidx.compose.runtime.mutableStateOf(true)
        compose.setContent {
            // The wait below treats a call of the last callback, counted in added, as the add
            // having finished.
            if (open.value) PopupPlaylistDialog("Blue Hour", 1, 12, "Juniper Vale - Blue Hour.wav", {}, { added++ })
        }
        compose.onNodeWithText("New").performClick()
        compose.onNodeWithText("Playlist name").performTextInput("Evening")
        compose.onNodeWithText("Done").performClick()
        waitFor { added == 1 }
        // Opened again, the picker lists the new playlist from the backend
        open.value = false
        // Letting the UI go idle between the two writes makes the dialog actually leave
        // composition; without it, both changes could be applied together and the dialog would
        // never be rebuilt.
        compose.waitForIdle()
        open.value = true
        waitFor { compose.onAllNodesWithText("Evening").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newPlaylistHoldsTheSong() {
        addSongToNewPlaylist("pickernew")
        val playlists = server.playlists(server.user("pickernew@example.com").unique_id)
        assertEquals(1, playlists.size)
        assertEquals(1, playlists[0].item_count)
        compose.onNodeWithText("1").assertExists()
    }
}
