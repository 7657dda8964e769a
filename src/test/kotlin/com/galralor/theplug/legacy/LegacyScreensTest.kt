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
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.NowPlayingActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.ThePlugService
import com.galralor.theplug.screens.signIn
import org.junit.Assert.assertEquals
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

    /** AlbumSongsActivity as the older lists open it for album 2 of the catalogue. */
    private fun openAlbumController(): ActivityController<AlbumSongsActivity> {
        val intent = Intent(context, AlbumSongsActivity::class.java)
            .putExtra(context.getString(R.string.album_song_key), context.getString(R.string.album_song_key))
            .putExtra(context.getString(R.string.id), 2)
            .putExtra(context.getString(R.string.artist_id), 2)
            .putExtra(context.getString(R.string.album_name), "Orchard Lights")
            .putExtra(context.getString(R.string.artist_name), "The Night Orchard")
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

    @Test
    fun deletingAPlaylistSongRefreshesTheOlderList() {
        signIn("legacydel")
        val uid = server.user("legacydel@example.com").unique_id
        AppController.USER_ID = uid
        post("tag" to "createnewplaylist", "user_id" to uid, "playlist_name" to "Evening", "playlist_type_id" to "1")
        val playlistId = server.playlists(uid)[0].id
        for (song in listOf(11, 12)) post("tag" to "addtoplaylist", "user_id" to uid, "id" to "$song", "playlist_id" to "$playlistId", "playlist_type_id" to "1")
        // As AppController.viewPlaylist opens a song playlist
        val key = context.getString(R.string.playlist_song_key)
        val intent = Intent(context, AlbumSongsActivity::class.java).putExtra(key, key)
            .putExtra(context.getString(R.string.playlist_id), playlistId)
            .putExtra(context.getString(R.string.playlist_name), "Evening")
            .putExtra(context.getString(R.string.pos), 0)
        val activity = Robolectric.buildActivity(AlbumSongsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.playlist_song_list)
        waitUntil("the playlist's songs") { list.adapter != null && list.childCount == 2 }

        val refreshes = AppController.playlistRefresh.value
        list.getChildAt(0).findViewById<View>(R.id.img_delete).performClick()
        waitUntil("the delete's answer") { AppController.playlistRefresh.value > refreshes }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals(listOf("Blue Hour"), rowTitles(list))
    }
}
