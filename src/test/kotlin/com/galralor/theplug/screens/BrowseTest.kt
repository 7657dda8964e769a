/*
 * Launches MainActivity from the launcher and walks it by taps: the Artists tab, the artist Amber
 * Coast, then the album Harbour Songs. It checks that the artist lists only its own albums and
 * that the album's tracks run top to bottom in disc-then-track order.
 */
package com.galralor.theplug.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galralor.theplug.BackendTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Browsing from the start: the Artists tab, an artist's albums, an album's songs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BrowseTest : BackendTest() {
    /**
     * MainActivity is started by launchMainActivity, not by this rule; the rule only reaches its
     * compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun anArtistShowsItsAlbumsAndAnAlbumItsSongsInTrackOrder() {
        launchMainActivity().use {
            waitFor(20_000) { shown("Artists") }
            compose.onAllNodesWithText("Artists").onFirst().performClick()
            waitFor { shown("Amber Coast") }
            compose.onAllNodesWithText("Amber Coast").onFirst().performClick()
            waitFor { shown("Harbour Songs") && shown("Low Tide") }
            compose.onNodeWithText("Orchard Lights").assertDoesNotExist()

            compose.onAllNodesWithText("Harbour Songs").onFirst().performClick()
            // Two discs: disc 1's tracks come before disc 2's
            val tracks = listOf("Rope and Anchor", "The Breakwater", "Lamplighter", "Last Ferry Home")
            waitFor { tracks.all { shown(it) } }
            // Each title's top edge in root coordinates; in a vertical list the order holds only
            // if sorting changes nothing, e.g. tops 100, 160, 220, 280.
            val tops = tracks.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(tops.sorted(), tops)
        }
    }
}
