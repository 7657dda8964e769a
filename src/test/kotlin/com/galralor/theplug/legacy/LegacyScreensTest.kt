package com.galralor.theplug.legacy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.NowPlayingActivity
import com.galralor.theplug.adapter.SearchListAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.ThePlugService
import com.galralor.theplug.fragment.PlaylistAlbumsFragment
import com.galralor.theplug.model.Song
import com.galralor.theplug.screens.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * The older View-based screens against the backend stand-in: an album's songs in SongListFragment,
 * and a tapped song played by the older service, whose notification opens NowPlayingActivity.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyScreensTest : BackendTest() {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Runs the main looper until cond holds; network replies arrive on other threads meanwhile. */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** AlbumSongsActivity as the older lists open it, for album 2 of the catalogue unless told otherwise. */
    private fun openAlbumController(id: Int = 2, artistId: Int = 2, name: String = "Orchard Lights", artist: String = "The Night Orchard"): ActivityController<AlbumSongsActivity> {
        val intent = Intent(context, AlbumSongsActivity::class.java)
            .putExtra(context.getString(R.string.album_song_key), context.getString(R.string.album_song_key))
            .putExtra(context.getString(R.string.id), id)
            .putExtra(context.getString(R.string.artist_id), artistId)
            .putExtra(context.getString(R.string.album_name), name)
            .putExtra(context.getString(R.string.artist_name), artist)
        return Robolectric.buildActivity(AlbumSongsActivity::class.java, intent).setup()
    }

    private fun songRows(activity: Activity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.song_list_recycler_view)
        waitUntil("the album's songs") { list.adapter != null && list.childCount > 0 }
        return list
    }

    private fun rowTitles(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_song_name).text.toString() }

    @Test
    fun albumSongsActivityShowsTheAlbumsSongs() {
        val album = openAlbumController().get()
        val list = songRows(album)

        assertEquals(listOf("Lanterns in the Trees", "Midnight Pickers", "Cold Frame"), rowTitles(list))
        // Online, its resume shows no offline snack
        assertNull(album.findViewById<View>(com.google.android.material.R.id.snackbar_text))
        assertEquals("2", server.requests("getalbumsongsfav").last()["album_id"])
    }

    @Test
    fun tappedSongPlaysInTheOlderServiceAndNowPlayingShowsIt() {
        // getapi first, as the app does at its start: the service reads the songs' base URL
        AppController.getAPI()
        waitUntil("getapi") { Constant.baseSongsUrl?.startsWith("http") == true }
        val album = openAlbumController()
        val list = songRows(album.get())
        val songUrl = Constant.baseSongsUrl + "The%20Night%20Orchard%20-%20Lanterns%20in%20the%20Trees.wav"
        // MediaPlayer under Robolectric plays what it is told a source holds: the stand-in's 4 s tone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songUrl), ShadowMediaPlayer.MediaInfo(4000, 0))

        // The tap checks the file on the stand-in, then starts the older service on the album's list
        list.getChildAt(0).findViewById<View>(R.id.song_list_layout_item).performClick()
        val app = shadowOf(album.get().application)
        var started: Intent? = null
        waitUntil("the service start") { started = app.nextStartedService; started != null }
        // The player screens' Cast checks need Google Play services, which this host lacks: the
        // album screen is closed before the service reports its progress
        album.pause().stop().destroy()
        val serviceController = Robolectric.buildService(ThePlugService::class.java, started!!).create().startCommand(0, 1)
        val service = serviceController.get()
        waitUntil("playback") { shadowOf(service).lastForegroundNotification != null }

        val player = ThePlugService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer
        assertTrue(player.isPlaying)
        assertEquals(DataSource.toDataSource(songUrl), shadowOf(player).dataSource)

        // The notification opens the now-playing screen on the track the service stored
        val notification = shadowOf(service).lastForegroundNotification
        val nowPlayingIntent = shadowOf(notification.contentIntent).savedIntent
        serviceController.destroy()
        val nowPlaying = Robolectric.buildActivity(NowPlayingActivity::class.java, nowPlayingIntent).setup().get()
        val toolbar = nowPlaying.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Lanterns in the Trees" + context.getString(R.string.dot_separator) + "The Night Orchard", toolbar.title.toString())
    }

    @Test
    fun albumSongsActivityWithoutExtrasSurvivesSaveState() {
        // With no extras it starts MainActivity and places no fragment; leaving it saves its state
        Robolectric.buildActivity(AlbumSongsActivity::class.java, Intent(context, AlbumSongsActivity::class.java))
            .setup().pause().stop().saveInstanceState(Bundle())
    }

    /** Sends one form request to the backend stand-in, as the app does. */
    private fun post(vararg params: Pair<String, String>) {
        val conn = URL(server.apiUrl()).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { out -> out.write(params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        conn.inputStream.use { it.readBytes() }
    }

    /**
     * Signs in a new user, gives them a playlist of the type (1 songs, 2 albums) holding the items,
     * and opens it as AppController.viewPlaylist does.
     */
    private fun openPlaylist(user: String, name: String, typeId: Int, items: List<Int>): AlbumSongsActivity {
        signIn(user)
        val uid = server.user("$user@example.com").unique_id
        AppController.USER_ID = uid
        post("tag" to "createnewplaylist", "user_id" to uid, "playlist_name" to name, "playlist_type_id" to "$typeId")
        val playlistId = server.playlists(uid)[0].id
        for (item in items) post("tag" to "addtoplaylist", "user_id" to uid, "id" to "$item", "playlist_id" to "$playlistId", "playlist_type_id" to "$typeId")
        val key = context.getString(if (typeId == 1) R.string.playlist_song_key else R.string.playlist_album_key)
        val intent = Intent(context, AlbumSongsActivity::class.java).putExtra(key, key)
            .putExtra(context.getString(R.string.playlist_id), playlistId)
            .putExtra(context.getString(R.string.playlist_name), name)
            .putExtra(context.getString(R.string.pos), 0)
        return Robolectric.buildActivity(AlbumSongsActivity::class.java, intent).setup().get()
    }

    @Test
    fun deletingAPlaylistSongRefreshesTheOlderList() {
        val activity = openPlaylist("legacydel", "Evening", 1, listOf(11, 12))
        val list = activity.findViewById<RecyclerView>(R.id.playlist_song_list)
        waitUntil("the playlist's songs") { list.adapter != null && list.childCount == 2 }

        val refreshes = AppController.playlistRefresh.value
        list.getChildAt(0).findViewById<View>(R.id.img_delete).performClick()
        waitUntil("the delete's answer") { AppController.playlistRefresh.value > refreshes }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals(listOf("Blue Hour"), rowTitles(list))
    }

    @Test
    fun theAlbumInFrontOwnsTheShuffleButton() {
        val first = openAlbumController()
        val firstList = songRows(first.get())
        val inOrder = rowTitles(firstList)
        // Another album opens over it, then the user comes back
        first.pause()
        val second = openAlbumController(1, 1, "Low Tide", "Amber Coast")
        songRows(second.get())
        first.stop()
        second.pause().stop().destroy()
        first.restart().start().resume()

        // Shuffle (every other tap puts the track order back) reorders this album's own rows
        val shuffle = first.get().findViewById<View>(R.id.shufflePlay)
        for (tap in 1..5) {
            shuffle.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (rowTitles(firstList) != inOrder) break
        }
        assertNotEquals(inOrder, rowTitles(firstList))
    }

    @Test
    fun thePlaylistDialogComesBackWhenTheAlbumScreenIsRecreated() {
        signIn("legacyrotate")
        AppController.USER_ID = server.user("legacyrotate@example.com").unique_id
        val album = openAlbumController()
        songRows(album.get()).getChildAt(0).findViewById<View>(R.id.song_list_layout_item).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((album.get().supportFragmentManager.findFragmentByTag("PopupPlaylistDialogFragment:") as DialogFragment).dialog!!.isShowing)

        // As on a rotation: the framework builds the dialog again over the new activity
        album.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((album.get().supportFragmentManager.findFragmentByTag("PopupPlaylistDialogFragment:") as DialogFragment).dialog!!.isShowing)
    }

    @Test
    fun albumPlaylistRowsShowTheirLengthAndDeleteTheirOwnAlbum() {
        val activity = openPlaylist("legacyalbums", "Records", 2, listOf(1, 2, 3))
        val list = activity.findViewById<RecyclerView>(R.id.playlist_album_recycler_view)
        waitUntil("the playlist's albums") { list.adapter != null && list.childCount == 3 }
        val adapter = PlaylistAlbumsFragment.playlistAlbumsAdapter!!

        // A row that showed an album without a length shows the next album's length again
        val row = adapter.onCreateViewHolder(list, 0)
        adapter.getItemAtPosition(0).album_length = 0
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.album_length).visibility)

        // After a row is removed, the last row's delete still names its own album
        adapter.removeItem(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val last = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.album_name).text == "Harbour Songs" }
        val deletes = server.requests("deletefromplaylist").size
        last.findViewById<View>(R.id.img_delete).performClick()
        waitUntil("the delete") { server.requests("deletefromplaylist").size > deletes }
        assertEquals("3", server.requests("deletefromplaylist").last()["id"])
    }

    @Test
    fun aShorterSearchFilterBringsSongsBack() {
        val songs = listOf("Low Tide", "Lanterns in the Trees", "Cold Frame").mapTo(ArrayList()) { Song().apply { name = it } }
        val adapter = SearchListAdapter(context, songs)
        adapter.filter.filter("lan")
        waitUntil("the narrow filter") { adapter.itemCount == 1 }
        adapter.filter.filter("l")
        waitUntil("the wider filter") { adapter.itemCount == 2 }
    }
}
