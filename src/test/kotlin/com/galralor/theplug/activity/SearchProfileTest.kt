/*
 * Exercises search and the profile screen against the backend server under Robolectric. Each test
 * first opens the main screen and waits for its catalogue. It then either types a keyword into the
 * top bar and launches the SearchActivity intent the search field asked for, or opens the profile
 * from the drawer header's picture. Search results are played through the activity's
 * PlayerViewModel. The profile test adds a song to a new playlist, returns a picked image through
 * a faked activity result, and checks that the backend serves back the same bytes.
 */
package com.galralor.theplug.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.screens.signIn
import com.galralor.theplug.screens.launchMainActivity
import com.galralor.theplug.screens.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URL

/** Search from the main screen's top bar, and the profile screen from the drawer header. */
@RunWith(RobolectricTestRunner::class)
class SearchProfileTest : BackendTest() {
    /**
     * The empty rule follows whichever activity is on screen, so it keeps working across the
     * separate scenarios one test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * True for one or more matches; it never fails on none or several, so it can be polled.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun launchMain(): ActivityScenario<MainActivity> {
        val scenario = launchMainActivity()
        // Twenty seconds is allowed for the first catalogue load; a known title showing means the
        // main screen has data before anything is clicked.
        waitFor(20_000) { shown("Winter Road") }
        return scenario
    }

    /** Types the keyword into the top bar's search field and opens SearchActivity as the field does. */
    private fun search(keyword: String): ActivityScenario<SearchActivity> {
        // Filled inside onActivity and read after the main scenario closes; if the IME action
        // started nothing it stays null and the !! below fails.
        var started: Intent? = null
        launchMain().use { main ->
            compose.onNodeWithContentDescription("Search").performClick()
            // hasSetTextAction finds the field the Search icon just opened; onNode needs it to be
            // the only editable node.
            compose.onNode(hasSetTextAction()).performTextInput(keyword)
            compose.onNode(hasSetTextAction()).performImeAction()
            // The intent is only recorded under Robolectric, so it is taken from the shadow
            // activity and launched by hand below.
            main.onActivity { started = shadowOf(it).nextStartedActivity }
        }
        val scenario = ActivityScenario.launch<SearchActivity>(started!!)
        // Search is only usable with keywords that match Blue Hour, as this wait is what marks
        // results as loaded.
        waitFor { shown("Blue Hour") }
        return scenario
    }

    @Test
    fun searchListsPlaysAndShowsNoResult() {
        search("blue").use { scenario ->
            compose.onNodeWithText("Blue Hour").performClick()
            lateinit var player: PlayerViewModel
            // The ViewModel comes from the activity's own store, so it is the instance the screen
            // drives.
            scenario.onActivity { player = ViewModelProvider(it)[PlayerViewModel::class.java] }
            // Playback counts as started only when song 12 is current and isPlaying is set.
            waitFor { player.uiState.value.currentSongId == 12 && player.uiState.value.isPlaying }
            // A new keyword from the screen's own field searches again
            compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
            compose.onNode(hasSetTextAction()).performImeAction()
            waitFor { shown("No results found.") }
        }
    }

    @Test
    fun profileListsPlaylistSongsAndTakesANewPhoto() {
        // Signing in first lets the playlist and profile steps run as this user.
        signIn("profiler")
        search("blue").use {
            // Takes the last clickable node inside the Blue Hour row, whose menu offers Add to
            // Playlist.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Blue Hour"))).onLast().performClick()
            compose.onNodeWithText("Add to Playlist").performClick()
            compose.onNodeWithText("New").performClick()
            compose.onNodeWithText("Playlist name").performTextInput("Mine")
            compose.onNodeWithText("Done").performClick()
            // The playlist is created on the backend asynchronously, so the server is polled until
            // the user's first playlist reports one item.
            waitFor { server.playlists(server.user("profiler@example.com").unique_id).firstOrNull()?.item_count == 1 }
        }
        launchMain().use { main ->
            compose.onNodeWithContentDescription("Profile Pic").performSemanticsAction(SemanticsActions.OnClick)
            // Blue Hour here means the profile lists the song added to the playlist above.
            waitFor { shown("Blue Hour") }

            // The picked image goes to the backend, which then serves it as the profile picture
            val png = android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
            val picked = Uri.parse("content://picker/photo.png")
            // The shadow content resolver returns these bytes for the uri, so the app can open the
            // picked image with no real provider behind it.
            shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
            compose.onNodeWithContentDescription("Profile options").performClick()
            compose.onNodeWithText("Profile photo").performClick()
            compose.onNodeWithText("Change image file").performClick()
            main.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult.intent
                // The picker launch is only recorded; receiveResult delivers RESULT_OK with the
                // uri as the system picker would.
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
            }
            val uid = server.user("profiler@example.com").unique_id
            waitFor { server.profileImage(uid) != null }
            // Once the server holds an image for this user, the profile image URL must return
            // exactly the uploaded bytes.
            assertArrayEquals(png, URL(MainActivity.PROFILE_IMAGE_URL).readBytes())
        }
    }
}
