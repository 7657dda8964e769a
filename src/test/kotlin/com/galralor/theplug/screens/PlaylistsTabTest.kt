package com.galralor.theplug.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.galralor.theplug.BackendTest
import com.galralor.theplug.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Playlists tab of MainActivity for a signed-in user, fed from the album's song list. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsTabTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The tab row comes before the drawer's items of the same names. */
    private fun tab(name: String) = compose.onAllNodesWithText(name).onFirst().performClick()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Signs in and opens the app from its launcher on the Albums tab. */
    private fun launch(user: String): ActivityScenario<MainActivity> {
        signIn(user)
        val scenario = launchMainActivity()
        waitFor(20_000) { shown("Winter Road") }
        return scenario
    }

    /** In Winter Road's song list, opens Blue Hour's menu and its playlist picker. */
    private fun pickPlaylistForBlueHour() {
        compose.onNodeWithText("Winter Road").performClick()
        waitFor { shown("Blue Hour") }
        compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText("Blue Hour"))).performClick()
        compose.onNodeWithText("Add to Playlist").performClick()
        waitFor { shown("New") }
    }

    private fun addBlueHourToNewPlaylist(scenario: ActivityScenario<MainActivity>, user: String) {
        pickPlaylistForBlueHour()
        compose.onNodeWithText("New").performClick()
        compose.onNodeWithText("Playlist name").performTextInput("Evening")
        compose.onNodeWithText("Done").performClick()
        waitFor { server.playlists(server.user("$user@example.com").unique_id).firstOrNull()?.item_count == 1 }
        waitFor { !shown("New") }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("Playlists")
        waitFor { shown("Evening") && shown("1 song") }
    }

    private fun openNewPlaylistWithBlueHour(scenario: ActivityScenario<MainActivity>, user: String) {
        addBlueHourToNewPlaylist(scenario, user)
        compose.onNodeWithText("Evening").performClick()
        waitFor { shown("Blue Hour") }
    }

    @Test
    fun theNewPlaylistListsOpensAndEmpties() {
        launch("tabopen").use { scenario ->
            openNewPlaylistWithBlueHour(scenario, "tabopen")
            // The row's menu (the last of its buttons) removes the song
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Blue Hour"))).onLast().performClick()
            compose.onNodeWithText("Delete from profile").performClick()
            waitFor { !shown("Blue Hour") && shown("0 songs") }
            assertEquals(0, server.playlists(server.user("tabopen@example.com").unique_id)[0].item_count)
            // Back on the tab, the playlist shows it is empty
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor { shown("Evening") && shown("0 songs") }
        }
    }

    @Test
    fun deleteAllInThePlaylistEmptiesIt() {
        launch("tabclear").use { scenario ->
            openNewPlaylistWithBlueHour(scenario, "tabclear")
            // The playlist's own menu is the topmost "More options"; the tab's tiles lie below it
            val menus = compose.onAllNodes(hasContentDescription("More options"))
            val tops = menus.fetchSemanticsNodes().map { it.boundsInRoot.top }
            menus[tops.indexOf(tops.min())].performClick()
            compose.onNodeWithText("Delete All").performClick()
            compose.onNodeWithText("Delete all").performClick()
            waitFor { server.playlists(server.user("tabclear@example.com").unique_id)[0].item_count == 0 && !shown("Blue Hour") }
        }
    }

    @Test
    fun addingTwiceRenameAndDelete() {
        launch("tabedit").use { scenario ->
            addBlueHourToNewPlaylist(scenario, "tabedit")
            tab("Albums")
            waitFor { shown("Winter Road") }
            pickPlaylistForBlueHour()
            waitFor { shown("Evening") }
            compose.onNodeWithText("Evening").performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "This is already in the playlist." }
            compose.onNodeWithText("Cancel").performClick()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tab("Playlists")
            // The add asked the tab to reload from the backend, which may empty and refill it meanwhile
            waitFor {
                if (!shown("Rename") && shown("Evening")) {
                    compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText("Evening"))).performClick()
                }
                shown("Rename")
            }
            compose.onNodeWithText("Rename").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Night")
            compose.onNode(hasText("Rename") and hasClickAction()).performClick()
            waitFor { shown("Night") && !shown("Rename: Evening") }

            compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText("Night"))).performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNode(hasText("Delete") and hasClickAction()).performClick()
            // The tab is also empty for a moment while it reloads, so the backend is asked first
            waitFor { server.playlists(server.user("tabedit@example.com").unique_id).isEmpty() && shown("No playlists yet.") }
        }
    }
}
