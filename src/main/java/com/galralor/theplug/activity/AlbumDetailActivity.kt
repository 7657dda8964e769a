/*
 * Shows one album's songs in a Compose screen built from Intent extras, and listens for system
 * download-complete broadcasts while the activity lives. onCreate reads the extras, finishes early
 * when no album id is given, sets the content with AlbumSongsScreen sharing the activity's
 * PlayerViewModel, and then registers the receiver; onDestroy unregisters it. Each broadcast goes
 * to checkDownloadStatus, which looks up that download by id. On success it refreshes the
 * downloaded icons, tracks the pending id list and indexes the file with the media scanner; on
 * failure it shows a toast with the reason.
 */
package com.galralor.theplug.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.screens.AlbumSongsScreen
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.utility.ThePlugLog
import java.io.File

/**
 * Host activity for one album; it needs API level R because its lifecycle overrides and helpers
 * carry that requirement.
 */
class AlbumDetailActivity : AppCompatActivity() {

    /**
     * Registration state passed to AppController's register and unregister helpers, which write
     * the new value back through their callbacks.
     */
    private var receiverDownloadCompleteIsRegistered = false
    /**
     * Activity-scoped view model, also handed to the screen so download results can refresh its
     * icons.
     */
    private val playerViewModel: PlayerViewModel by viewModels()

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A value of -1 marks a missing album id and is checked below.
        val albumId = intent.getIntExtra("album_id", -1)
        val albumName = intent.getStringExtra("album_name")
        val artistName = intent.getStringExtra("artist_name")
        val albumArtistName = intent.getStringExtra("album_artist_name")
        val albumZipUrl = intent.getStringExtra("albumZipUrl")
        val year = intent.getStringExtra("year")
        val genreName = intent.getStringExtra("genre_name")
        val albumImageUrl = intent.getStringExtra("album_image_url")
        val albumLength = intent.getIntExtra("album_length", -1)
        val albumFile = intent.getStringExtra("album_file")

        // Without an album id there is nothing to show
        if (albumId == -1) {
            finish()
            return
        }

        AppController.printIntentExtras(intent, javaClass.simpleName)
        ThePlugLog.i("AlbumDetailActivity:","Album ZIP: "+albumZipUrl)

        setContent {
            ThePlugTheme(darkTheme = true, dynamicColor = false) {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    val album = Album().apply {
                        id = albumId
                        // The String extras are nullable, so a missing extra becomes the literal
                        // text "null" through toString(); year, genre and file stay null instead.
                        album_name = albumName.toString()
                        artist_name = artistName.toString()
                        album_artist_name = albumArtistName.toString()
                        this.year = year
                        album_length = albumLength
                        image = albumImageUrl.toString()
                        genre_name = genreName
                        album_file = albumFile
                    }
                    AlbumSongsScreen(
                        album = album,
                        playerViewModel = playerViewModel,
                        onBackClick = { finish() }
                    )
                }
            }
        }
        // Registered after the content is set, and only on the path where an album id was present.
        registerReceivers()
    }

    /**
     * Kept as a field so the same instance is passed to both register and unregister.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private var onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun checkDownloadStatus(intent: Intent) {
        val query = DownloadManager.Query()
        // Without the extra the id is -1, the query matches no row, and moveToFirst returns false,
        // so nothing happens.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        query.setFilterById(downloadId)
        val downloadManager = AppController.downloadManager
        val c = downloadManager.query(query)

        // use closes the cursor however the block exits.
        c.use { cursor ->
            if (cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                val getDescription = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        playerViewModel.refreshDownloadedIcons()
                        // The album-complete toast fires only when this id empties the list. For
                        // example, with pending ids {5, 6}, finishing 5 leaves {6} and shows no
                        // toast; finishing 6 empties the list and shows the toast if the
                        // description equals the album description.
                        if (AppController.downloadTrackList!!.isNotEmpty()) {
                            AppController.downloadTrackList!!.remove(downloadId)
                            if (AppController.downloadTrackList!!.isEmpty()) {
                                if (getDescription == getString(R.string.album_download_desc)) {
                                    AppController.showToastShort(getString(R.string.album_download_complete))
                                }
                            }
                        }
                        // The path comes from the "downloadTrack" preference, and it is scanned
                        // only if that file exists on disk.
                        val downloadTrack = File(AppController.prefs.getString("downloadTrack").toString())
                        if (downloadTrack.exists()) {
                            // Indexes the file as audio/mpeg so the system media library can list
                            // it; the callback only logs the resulting path and uri.
                            MediaScannerConnection.scanFile(
                                this,
                                arrayOf(downloadTrack.absolutePath),
                                arrayOf("audio/mpeg")
                            ) { path, uri ->
                                ThePlugLog.d("AlbumDetailActivity:","checkDownloadStatus: System media registry indexed successfully: $path -> $uri")
                            }
                        }
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // Maps DownloadManager error codes to localized text; any other reason
                        // code gives an empty string, so the toast ends after the colon.
                        val failedReason = when (reason) {
                            DownloadManager.ERROR_CANNOT_RESUME -> getString(R.string.ERROR_CANNOT_RESUME)
                            DownloadManager.ERROR_DEVICE_NOT_FOUND -> getString(R.string.ERROR_DEVICE_NOT_FOUND)
                            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> getString(R.string.ERROR_FILE_ALREADY_EXISTS)
                            DownloadManager.ERROR_FILE_ERROR -> getString(R.string.ERROR_FILE_ERROR)
                            DownloadManager.ERROR_HTTP_DATA_ERROR -> getString(R.string.ERROR_HTTP_DATA_ERROR)
                            DownloadManager.ERROR_INSUFFICIENT_SPACE -> getString(R.string.ERROR_INSUFFICIENT_SPACE)
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> getString(R.string.ERROR_TOO_MANY_REDIRECTS)
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> getString(R.string.ERROR_UNHANDLED_HTTP_CODE)
                            DownloadManager.ERROR_UNKNOWN -> getString(R.string.ERROR_UNKNOWN)
                            else -> ""
                        }
                        // Only report failures of downloads started by this app
                        if (getDescription == getString(R.string.song_download_desc) ||
                            getDescription.contains(getString(R.string.image_download_desc)) ||
                            getDescription.contains(getString(R.string.album_download_desc))) {
                            AppController.showToastLong(getString(R.string.app_name) + " Download FAILED: $failedReason")
                        }
                    }
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration made in onCreate.
        unregisterReceivers()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun registerReceivers() {
        // The flag is passed by value, so the lambda is how the helper records the new
        // registration state in the field.
        AppController.registerReceiverIfNeeded(
            this, onDownloadComplete,
            DownloadManager.ACTION_DOWNLOAD_COMPLETE, receiverDownloadCompleteIsRegistered
        ) { receiverDownloadCompleteIsRegistered = it }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun unregisterReceivers() {
        // The current flag lets the helper decide whether there is anything to unregister, and the
        // callback stores the result.
        AppController.unregisterReceiverIfNeeded(
            this, onDownloadComplete, receiverDownloadCompleteIsRegistered
        ) { receiverDownloadCompleteIsRegistered = it }
    }
}
