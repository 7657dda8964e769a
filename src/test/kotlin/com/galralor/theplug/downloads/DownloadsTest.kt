/*
 * Tests downloading a song and keeping it offline from the album screen, starting from
 * MainActivity and the album Paper Boats. Before each test the media store provider is registered
 * and audio and storage permissions are granted. A Download click or a long press writes a file,
 * and hasBackendBytes compares it with the same song served from the backend's songs URL. The
 * tests then check the PlayerViewModel's downloaded ids, the offline screen's listing, its
 * playback and delete-all, and the year and bitrate read from the offline file's tags. Song 14,
 * Puddle Jumper, is the one used throughout.
 */
package com.galralor.theplug.downloads

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.activity.OfflineActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.screens.launchMainActivity
import com.galralor.theplug.screens.waitFor
import host.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.net.URL

/**
 * Downloads and offline songs from the album screen the main screen opens, with the OS's download
 * service and media store played by stubs/android/host.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun host() {
        // Done before any screen starts, so the app finds the provider and the permissions already
        // in place instead of asking for them.
        MediaStoreProvider.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Opens the main screen's album "Paper Boats" and waits for its song "Puddle Jumper". */
    private fun openAlbum(): ActivityScenario<MainActivity> {
        val main = launchMainActivity()
        // Twenty seconds covers the first catalogue load; onFirst is used because more than one
        // node may carry the album title.
        waitFor(20_000) { compose.onAllNodesWithText("Paper Boats").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Paper Boats").onFirst().performClick()
        waitFor { compose.onAllNodesWithText("Puddle Jumper").fetchSemanticsNodes().isNotEmpty() }
        return main
    }

    /** Also lets the screen's coroutines (queued on the compose test's dispatcher) move on. */
    private fun hasBackendBytes(file: File, songFile: String) = compose.waitForIdle().let { file.isFile } &&
        file.readBytes().contentEquals(URL(AppController.baseSongsUrl + songFile.replace(" ", "%20")).readBytes())

    @Test
    fun downloadedSongLandsWhereAskedAndItsRowShowsIt() {
        openAlbum().use { main ->
            var model: PlayerViewModel? = null
            main.onActivity { model = ViewModelProvider(it)[PlayerViewModel::class.java] }
            // Song 14 must not count as downloaded yet, or the wait below would pass with no
            // download at all.
            check(14 !in model!!.downloadedSongIds.value)
            // The ancestor match picks the options button in the Puddle Jumper row rather than in
            // another row.
            compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText("Puddle Jumper"))).performClick()
            compose.onNodeWithText("Download").performClick()
            // A lambda, so each poll reads the download path stored under key_download_track again
            // instead of keeping the value from before the click.
            val asked = { AppController.prefs.getString(app.getString(R.string.key_download_track)).toString() }
            waitFor { hasBackendBytes(File(asked()), "Copper Lanterns - Puddle Jumper.wav") }
            // The file landing is not enough; the ViewModel must also list 14 among downloaded
            // songs for the row to show it.
            waitFor { 14 in model.downloadedSongIds.value }
        }
    }

    @Test
    fun keptOfflineSongIsOnTheOfflineScreenPlaysAndDeleteAllEmptiesIt() {
        // Offline copies are named by song id, so song 14 lands as 14.wav in the offline folder
        // under the app's directory.
        val offlineFile = File(AppController.getThePlugDir, app.getString(R.string.offline_folder) + "/14.wav")
        var offlineIntent: Intent? = null
        openAlbum().use { main ->
            compose.onAllNodesWithText("Puddle Jumper").onFirst().performTouchInput { longClick() }
            waitFor { hasBackendBytes(offlineFile, "Copper Lanterns - Puddle Jumper.wav") }
            // The drawer's Offline item
            main.onActivity { AppController.launchOfflineActivity(it); offlineIntent = shadowOf(it).nextStartedActivity }
        }
        // The recorded intent is launched by hand, as other starts are under Robolectric.
        ActivityScenario.launch<OfflineActivity>(offlineIntent!!).use { offline ->
            waitFor { compose.onAllNodesWithText("1 song", substring = true).fetchSemanticsNodes().isNotEmpty() }
            var model: PlayerViewModel? = null
            offline.onActivity { model = ViewModelProvider(it)[PlayerViewModel::class.java] }
            // The unmerged tree is needed to reach the text 14, which the merged tree folds into
            // its row.
            compose.onNodeWithText("14", useUnmergedTree = true).performClick()
            // Playback counts only when the current item's song_url is the local file's path, so
            // the offline copy, not the backend stream, is playing.
            waitFor {
                val state = model!!.uiState.value
                state.isPlaying && state.currentPlayingList.getOrNull(state.currentIndex)?.song_url == offlineFile.absolutePath
            }
            compose.onNodeWithContentDescription("More options").performClick()
            compose.onNodeWithText(app.getString(R.string.menu_delete_all)).performClick()
            // The second click confirms; onFirst picks one node if the menu title and the button
            // share the text.
            compose.onAllNodesWithText(app.getString(R.string.menu_delete_all)).onFirst().performClick()
            waitFor { compose.onAllNodesWithText("No Offline Songs Found").fetchSemanticsNodes().isNotEmpty() }
            // The file itself must be removed, not only dropped from the list.
            check(!offlineFile.exists())
        }
    }

    @Test
    fun keptOfflineSongGetsTheYearAndBitrateOfItsTags() {
        val offlineFile = File(AppController.getThePlugDir, app.getString(R.string.offline_folder) + "/14.wav")
        openAlbum().use { main ->
            compose.onAllNodesWithText("Puddle Jumper").onFirst().performTouchInput { longClick() }
            waitFor { hasBackendBytes(offlineFile, "Copper Lanterns - Puddle Jumper.wav") }
            // The tags are served for this path only after the file exists and before
            // getLoadOfflineTracks runs, so the load reads them.
            ShadowMediaMetadataRetriever.addMetadata(offlineFile.absolutePath, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020")
            ShadowMediaMetadataRetriever.addMetadata(offlineFile.absolutePath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop")
            ShadowMediaMetadataRetriever.addMetadata(offlineFile.absolutePath, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200")
            var model: PlayerViewModel? = null
            main.onActivity { model = ViewModelProvider(it)[PlayerViewModel::class.java] }
            // single fails unless exactly one offline track has id 14.
            val song = model!!.getLoadOfflineTracks().single { it.id == 14 }
            assertEquals("2020", song.year)
            // Genre is set too, but only year and bitrate are checked.
            assertEquals("1411200", song.bitrate)
        }
    }
}
