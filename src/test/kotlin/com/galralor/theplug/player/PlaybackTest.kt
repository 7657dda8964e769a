package com.galralor.theplug.player

import android.app.Application
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Song
import com.galralor.theplug.screens.launchMainActivity
import com.galralor.theplug.screens.waitFor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Playback through the app's own path: PlayerViewModel's MediaController talks to
 * service.ThePlugService, whose ExoPlayer streams the stand-in's WAV songs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class PlaybackTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stores = mutableListOf<ViewModelStore>()

    /**
     * Robolectric's AudioTrack takes audio as fast as it comes, so a song would be over in a few
     * looper steps; this holds the player's writes back to the device clock that waitFor moves on,
     * at most 200 ms of audio ahead of it (and never for long, so nothing waiting on the player stalls).
     */
    private var audioAheadMs = 0.0
    private var lastClockMs = -1L
    private val pacedAudio = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format ->
        fun catchUp() {
            val now = SystemClock.uptimeMillis()
            if (lastClockMs >= 0) audioAheadMs = maxOf(0.0, audioAheadMs - (now - lastClockMs))
            lastClockMs = now
        }
        catchUp()
        audioAheadMs += bytes.size * 1000.0 / (format.sampleRate * format.frameSizeInBytes)
        val giveUp = System.currentTimeMillis() + 2000
        while (audioAheadMs > 200 && System.currentTimeMillis() < giveUp) {
            Thread.sleep(2)
            catchUp()
        }
    }

    @Before
    fun paceTheAudio() {
        ShadowAudioTrack.addAudioDataListener(pacedAudio)
    }

    @After
    fun clearViewModels() {
        stores.forEach { it.clear() }
        ShadowAudioTrack.removeAudioDataListener(pacedAudio)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A PlayerViewModel as an activity gets it, connected to the service, with the songs of the stand-in's first album. */
    private fun playerWithAlbum(): Pair<PlayerViewModel, List<Song>> {
        AppController.getAPI()
        waitFor { Constant.baseSongsUrl != null }
        val store = ViewModelStore().also { stores += it }
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PlayerViewModel::class.java]
        MainScope().launch { vm.fetchRemoteSongs(1) }
        waitFor { vm.uiState.value.songRemote.isNotEmpty() }
        return vm to vm.uiState.value.songRemote
    }

    private fun playAndWait(vm: PlayerViewModel, index: Int, songs: List<Song>) {
        vm.playSong(index, songs)
        waitFor { vm.uiState.value.isPlaying && vm.uiState.value.title == songs[index].name }
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** From the start: opens Orchard Lights and taps Midnight Pickers; gives the activity's player. */
    private fun playFromTheAlbum(scenario: ActivityScenario<MainActivity>): PlayerViewModel {
        waitFor(20_000) { shown("Orchard Lights") }
        compose.onAllNodesWithText("Orchard Lights").onFirst().performClick()
        waitFor { shown("Midnight Pickers") }
        compose.onAllNodesWithText("Midnight Pickers").onFirst().performClick()

        var vm: PlayerViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[PlayerViewModel::class.java] }
        // The mini player shows the title as well as the song's row
        waitFor { count("Midnight Pickers") > 1 && vm!!.uiState.value.isPlaying }
        return vm!!
    }

    @Test
    fun tappingASongInAnAlbumPlaysIt() {
        launchMainActivity().use { playFromTheAlbum(it) }
    }

    @Test
    fun theQueueOpensFromTheFullPlayerAndPlaysATappedSong() {
        launchMainActivity().use { scenario ->
            val vm = playFromTheAlbum(scenario)
            compose.onAllNodesWithText("Midnight Pickers").onLast().performClick() // the mini player
            waitFor { compose.onAllNodesWithContentDescription("Album Art").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription("Album Art").onFirst().performClick()
            // The queue lists the album's songs over the album's own rows
            waitFor { listOf("Lanterns in the Trees", "Midnight Pickers", "Cold Frame").all { count(it) > 1 } }
            compose.onAllNodesWithText("Cold Frame").onLast().performClick()
            waitFor { vm.uiState.value.title == "Cold Frame" && vm.uiState.value.isPlaying }
        }
    }

    @Test
    fun nextMovesToTheNextSong() {
        val (vm, songs) = playerWithAlbum()
        playAndWait(vm, 0, songs)
        vm.next()
        waitFor { vm.uiState.value.title == songs[1].name && vm.uiState.value.isPlaying }
    }

    @Test
    fun aStreamIsCountedAfterTheThreshold() {
        val (vm, album) = playerWithAlbum()
        // One song: its stream is the whole queue's, so the album's stream counts with it
        val songs = album.take(1)
        val before = server.requests("streamcount").size
        playAndWait(vm, 0, songs)
        // Not at once: the album's songs (3-5 s) count after half their length
        assertEquals(before, server.requests("streamcount").size)
        waitFor(30_000) { server.requests("streamcount").size > before + 1 }
        val counted = server.requests("streamcount").drop(before)
        assertEquals(setOf("Song", "Album"), counted.map { it["type_name"] }.toSet())
        assertTrue(counted.all { it["song_id"] == songs[0].id.toString() })
    }

    @Test
    fun aRestartedAppRestoresTheQueue() {
        val (vm, songs) = playerWithAlbum()
        playAndWait(vm, 1, songs)

        // The app goes away: its view model and service end, the saved queue stays.
        stores.removeAt(0).clear()
        startPlayerService()
        val restarted = ViewModelProvider(ViewModelStore().also { stores += it },
            ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PlayerViewModel::class.java]
        waitFor { restarted.uiState.value.title.isNotEmpty() }

        assertEquals(songs.map { it.id }, restarted.uiState.value.currentPlayingList.map { it.id })
        assertEquals(songs[1].name, restarted.uiState.value.title)
        assertFalse(restarted.uiState.value.isPlaying)
    }

    @Test
    fun shuffleTwiceGivesBackTheAlbumOrder() {
        val (vm, songs) = playerWithAlbum()
        playAndWait(vm, 0, songs)
        vm.toggleShuffleMode(songs)
        vm.toggleShuffleMode(songs)
        assertEquals(songs.map { it.id }, vm.uiState.value.currentPlayingList.map { it.id })
        assertFalse(vm.uiState.value.shuffleModeEnabled)
    }
}
