/*
 * Holds app-wide state and shared helpers in the companion of the Application class. onCreate runs
 * once per process before any screen. It fills the lateinit fields (context, preferences, handler,
 * repositories over one Volley queue, databases, download manager), then copies the stored base
 * URLs into Constant. Network helpers tag request objects and add them to that queue, answering
 * through callbacks or by resuming a suspended coroutine. Downloads pass through
 * checkAppPermissionDownload, which stores the pending request before checking storage permission;
 * DownloadManager then saves files under the shared Music folder. Flags such as PLAYLIST_AMENDED
 * and the playlistRefresh counter carry changes between screens.
 */
package com.galralor.theplug.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.DownloadManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.galralor.theplug.R
import com.galralor.theplug.database.NowPlayingDatabase
import com.galralor.theplug.database.OfflinePlayingDatabase
import com.galralor.theplug.database.SettingsDatabase
import com.galralor.theplug.database.UserDatabase
import com.galralor.theplug.dialog.NewPlaylistDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Offline
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlaylistResult
import com.galralor.theplug.preferences.DefaultPrefs
import com.galralor.theplug.preferences.Prefs
import com.galralor.theplug.repository.AppRepository
import com.galralor.theplug.repository.UserRepository
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The Application class the manifest names. onCreate sets up what the whole app shares (context,
 * preferences, the Volley queue, the repositories, the databases); the companion holds that state
 * and the helpers every screen calls.
 */
class AppController : Application() {

    /**
     * Null until getRequestQueue first runs; after that, one queue serves the whole process.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        // Order matters: Constant's companion reads appContext and prefs when first touched.
        appInstance = this
        appContext = applicationContext
        prefs = Prefs(appContext)
        defaultPrefs = DefaultPrefs(appContext)
        // A handler on the main looper lets work on other threads post back to the UI thread.
        // downloadAppUpdate, logoutUser and stopStartService use it this way.
        handler = Handler(Looper.getMainLooper())
        // If the package lookup fails or versionName is null, appVersion stays an empty string. It
        // is used in the support email subject.
        appVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }

        // One request queue for the whole app
        val remoteDataSource = RemoteDataSource(getRequestQueue())
        // Both repositories share the one RemoteDataSource, so all their requests go through the
        // same queue and disk cache.
        userRepository = UserRepository(remoteDataSource)
        appRepository = AppRepository(remoteDataSource)

        nowPlayingDB = NowPlayingDatabase(appContext)
        offlinePlayingDB = OfflinePlayingDatabase(appContext)
        settingsDB = SettingsDatabase(appContext)
        userDB = UserDatabase(appContext)
        // enqueueDownload uses downloadManager directly, so no download helper may run before this
        // assignment.
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Tells ConnectivityReceiver's listener (the main screen) when the network comes back
        @Suppress("DEPRECATION")
        registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // The base URLs last sent by getapi, until getapi answers again
        Constant.baseSongsUrl = prefs.getString(getString(R.string.base_songs_url))
        Constant.baseAlbumImageUrl = prefs.getString(getString(R.string.base_album_image_url))
        Constant.baseArtistImageUrl = prefs.getString(getString(R.string.base_artist_image_url))
        Constant.baseDownloadUrl = prefs.getString(getString(R.string.base_download_url))
        Constant.baseProfilePicUrl = prefs.getString(getString(R.string.base_profile_pic_url))
        Constant.noImageUrl = prefs.getString(getString(R.string.no_image_url))
        // themeSongUrl is built here once per process start, from whatever songs URL was stored. A
        // later getapi answer changes baseSongsUrl in Constant, not this value.
        Constant.themeSongUrl = Constant.baseSongsUrl + "theme.mp3"
    }

    /**
     * Builds the queue on first use and starts it; later calls return the same instance.
     */
    private fun getRequestQueue(): RequestQueue {
        if (requestQueue == null) {
            // What Volley.newRequestQueue builds, put together here: that helper also names the
            // old Apache HTTP client, which this JVM host does not have
            requestQueue = RequestQueue(DiskBasedCache(File(cacheDir, "volley")), BasicNetwork(HurlStack()))
            // start() launches the cache and network dispatcher threads. Without it, requests
            // added to the queue would sit there unsent.
            requestQueue!!.start()
        }
        return requestQueue!!
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Every request carries appTAG, so Volley can cancel all of the app's queued requests
        // together by that tag.
        req.tag = appTAG
        getRequestQueue().add(req)
    }

    /**
     * The lateinit fields below throw UninitializedPropertyAccessException if read before
     * AppController.onCreate has assigned them. That includes any use from a process where
     * onCreate has not run.
     */
    companion object {

        val appTAG = "AppController:"

        // Screens and the older service started by name, with the extras their start() functions
        // put, so this class does not wait on them to build
        private const val albumSongsActivity = "com.galralor.theplug.activity.AlbumSongsActivity"
        private const val offlineActivity = "com.galralor.theplug.activity.OfflineActivity"
        private const val globalLoginActivity = "com.galralor.theplug.dialog.GlobalLoginActivity"
        private const val globalProfileSettingsActivity = "com.galralor.theplug.dialog.GlobalProfileSettingsActivity"
        private const val globalUpdateActivity = "com.galralor.theplug.dialog.GlobalUpdateActivity"

        //************************************************ Core ************************************************//

        lateinit var appInstance: AppController
        lateinit var appContext: Context

        /**
         * Callers read it both as a property and as getPrefs(); the getter's JVM name keeps the
         * two apart.
         */
        @get:JvmName("prefs")
        lateinit var prefs: Prefs
        fun getPrefs(): Prefs = prefs

        lateinit var defaultPrefs: DefaultPrefs
        lateinit var handler: Handler
        lateinit var userRepository: UserRepository
        lateinit var appRepository: AppRepository
        lateinit var downloadManager: DownloadManager

        lateinit var nowPlayingDB: NowPlayingDatabase
        lateinit var offlinePlayingDB: OfflinePlayingDatabase
        private lateinit var settingsDB: SettingsDatabase
        private lateinit var userDB: UserDatabase
        fun getSettings_db(): SettingsDatabase = settingsDB
        fun getUser_db(): UserDatabase = userDB

        /**
         * The signed-in user as the session store holds it; read anew on each access.
         */
        val user: UserRepository.User
            get() = userRepository.getUser

        var appVersion: String = ""
        var CHECK_VERSION = false
        var cachedInstanceID: String? = null

        /**
         * The device's Android ID. When the system returns null, an empty string is given instead.
         */
        val getDeviceID: String
            get() = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        // Work started here that outlives the screen that asked for it
        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        //************************************************ URLs ************************************************//

        // Every request, the footer message too, goes to the one API address
        val URL_FOOTER_MESSAGE: String
            get() = Constant.API_URL
        /**
         * These getters read through to Constant on each access, so a URL changed by getapi is
         * seen at once by every caller.
         */
        val baseSongsUrl: String?
            get() = Constant.baseSongsUrl
        val baseAlbumImageUrl: String?
            get() = Constant.baseAlbumImageUrl
        val baseArtistImageUrl: String?
            get() = Constant.baseArtistImageUrl
        val noImageUrl: String?
            get() = Constant.noImageUrl
        val urlSpace: Regex
            get() = Constant.urlSpace

        //************************************************ Flags ************************************************//

        var NETWORK_MAIN_REFRESH = false
        var USER_ACCOUNT_REFRESH = false
        var PLAYLIST_AMENDED = false
        // Counts triggerPlaylistRefresh calls; the playlists tab checks for changes on each
        val playlistRefresh = kotlinx.coroutines.flow.MutableStateFlow(0)
        /**
         * A plain flag with no synchronisation, read and written by screens on the main thread.
         */
        var PLAYLIST_LOADED = false
        var appBSControllerExpanded = false
        var shuffleTracks = false
        var applySettingsRestart = false
        var seenSnack = false
        var AD_FREE: String? = null
        var networkBroadcastIsRegistered: Boolean? = false
        /**
         * 1 when the backend marks the current update as mandatory; set by checkUpdate.
         */
        var updateKILL = 0
        /**
         * When this is 1, checkAppPermissionDownload blocks every download and keep-offline with a
         * toast. Any other value lets them through.
         */
        var userStopDownload = 0
        /**
         * When this is 1, playbackFileCheck refuses to stream and shows a toast.
         */
        var userStopStream = 0
        const val REQUEST_DELETE_CACHE = 109
        var REQUEST_DELETE_ID = 0
        var DELETE_POSITION = 0
        var DELETE_VIEW: View? = null

        // Pref keys of the list caches
        val albumPrefID: String
            get() = Constant.albumPrefID
        val syncDatePref = "albumSyncDate"
        fun getArtistPrefID(): String = Constant.artistPrefID
        fun getPlaylistPrefID(): String = Constant.playlistPrefID
        fun getPlaylistUpdatePref(): String = "playlistUpdatePref"
        fun getSyncDateArtistPref(): String = "artistSyncDate"

        // Grid columns by screen size
        const val spanCount_SMALL_2 = 2
        const val spanCount_NORMAL_3 = 3
        const val spanCount_LARGE_4 = 4
        const val spanCount_XLARGE_5 = 5
        const val spanCount_UNDEFINED_5 = 5

        //****************************************** Legacy now-playing ******************************************//

        // What the older player last played, as the now-playing table holds it
        var ADAPTER: String? = null
        var ALBUM_ID: String? = null
        var ALBUM_IMAGE_URL: String? = null
        var ALBUM_NAME: String? = null
        var ARTIST_ID: String? = null
        var ARTIST_NAME: String? = null
        var AUDIO_LINK: String? = null
        var BUFFERING_LEVEL: String? = null
        var COUNTER: String? = null
        var ITEM_COUNT: String? = null
        var MEDIA_MAX: String? = null
        var PLAYED_POSITION: String? = null
        var SONG_ID: String? = null
        var SONG_LENGTH: String? = null
        var SONG_NAME: String? = null
        var USER_ID: String? = null
        var USERNAME: String? = null
        var USER_EMAIL: String? = null

        // What the older player service reports in its broadcasts
        var service_AlbumDiscNo = 0
        var service_AlbumID = 0
        var service_AlbumLength = 0
        var service_ArtistID = 0
        var service_ItemCount = 0
        var service_Position = 0
        var service_TrackID = 0
        var service_TrackLength = 0
        var service_TrackNum = 0
        var service_bufferLevel = 0
        var service_counter = 0
        var service_media_max = 0
        var service_Adapter: String? = null
        var service_AlbumFile: String? = null
        var service_AlbumGenre: String? = null
        var service_AlbumImage: String? = null
        var service_AlbumName: String? = null
        var service_AlbumYear: String? = null
        var service_AudioLink: String? = null
        var service_ImageURL: String? = null
        var service_PlaylistName: String? = null
        var service_TrackArtist: String? = null
        var service_TrackFile: String? = null
        var service_TrackTitle: String? = null

        // A download waiting for the storage permission
        var app_Album_ID = 0
        var app_Album_ImageURL: String? = null
        var app_Album_Name: String? = null
        var app_Artist_Name: String? = null
        var app_Link: String? = null
        /**
         * Holds a copy of the list made in checkAppPermissionDownload, not the caller's own list.
         */
        var app_SongList: ArrayList<Song>? = null
        var app_Song_ID = 0
        var app_Track_ID = 0
        var app_Track_Name: String? = null
        var app_Track_Num = 0

        // Views and intents the older player screens share
        var basSeekBar: SeekBar? = null
        var nPlayingRV: RecyclerView? = null
        // The seek the older player screens send; the older service listens for its action
        var seekBarIntent: Intent? = Intent("theplug.sendseekbar")

        /**
         * Loads the older player's last saved state into the now-playing strings; false when
         * nothing was saved.
         */
        val getDBPlaying: Boolean
            get() {
                // getPlayed gives column names mapped to values. An empty map means no row was
                // saved, and in that case the now-playing strings keep their previous values.
                val played = nowPlayingDB.getPlayed
                if (played.isEmpty()) return false
                // Each key is read as it stands. A key missing from the map sets its field to
                // null, and the play helpers later turn that into 0 or the text "null".
                BUFFERING_LEVEL = played["buffering_level"]
                COUNTER = played["counter"]
                MEDIA_MAX = played["mediamax"]
                SONG_NAME = played["name"]
                SONG_LENGTH = played["song_length"]
                ARTIST_NAME = played["artist_name"]
                ALBUM_NAME = played["album_name"]
                SONG_ID = played["song_id"]
                ADAPTER = played["adapter"]
                ITEM_COUNT = played["item_count"]
                AUDIO_LINK = played["audioLink"]
                ALBUM_IMAGE_URL = played["image"]
                PLAYED_POSITION = played["position"]
                ALBUM_ID = played["album_id"]
                ARTIST_ID = played["artist_id"]
                return true
            }

        //************************************************ Results ************************************************//

        sealed class NetworkResult {
            /**
             * deleteUSER sends Loading first, then exactly one of Success or Error.
             */
            object Loading : NetworkResult()
            data class Success(val message: String) : NetworkResult()
            data class Error(val message: String) : NetworkResult()
        }

        /**
         * The states downloadAppUpdate reports. Each one is posted separately through the main
         * handler.
         */
        sealed class DownloadState {
            object Idle : DownloadState()
            data class Downloading(val percentage: Int) : DownloadState()
            object Complete : DownloadState()
            data class Error(val message: String) : DownloadState()
        }

        /**
         * Receives the row view and its adapter position. RecyclerTouchListener is the caller, and
         * the position may be RecyclerView.NO_POSITION (-1).
         */
        interface ClickListener {
            fun onClick(view: View, position: Int)
            fun onLongClick(view: View?, position: Int)
        }

        /**
         * Turns taps and long presses on a RecyclerView's rows into ClickListener calls with the
         * row's position.
         */
        class RecyclerTouchListener(
            context: Context,
            recyclerView: RecyclerView,
            private val clickListener: ClickListener?
        ) : RecyclerView.OnItemTouchListener {

            /**
             * The detector marks a single tap as handled by returning true from onSingleTapUp.
             * That true is what onInterceptTouchEvent waits for to fire onClick. A long press is
             * handled inside the detector itself, finding the row under the press point.
             */
            private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean = true

                override fun onLongPress(e: MotionEvent) {
                    val child = recyclerView.findChildViewUnder(e.x, e.y)
                    if (child != null && clickListener != null) {
                        // getChildAdapterPosition gives NO_POSITION (-1) when the row is being
                        // removed or its data has just changed. That value is passed to the
                        // listener unchanged.
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child))
                    }
                }
            })

            /**
             * Every event is fed to the detector, which needs the whole gesture stream to
             * recognise taps and long presses. onClick fires only on the event where the detector
             * answers true, that is the finger lifting after a single tap over a row.
             */
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                val child = rv.findChildViewUnder(e.x, e.y)
                if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                    clickListener.onClick(child, rv.getChildAdapterPosition(child))
                }
                // Returning false means the gesture is never taken over, so scrolling and the
                // rows' own views still receive every touch.
                return false
            }

            /**
             * No event is ever intercepted, so these are never asked to act.
             */
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }

        //************************************************ Network ************************************************//

        @Suppress("DEPRECATION")
        fun isNetworkConnected(): Boolean {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network counts as not connected, as does a network that exists but is not
            // yet connected.
            return cm.activeNetworkInfo?.isConnected == true
        }

        /**
         * The text the connectivity snack shows when the device comes back online.
         */
        fun isOnline(): String = "ONLINE"

        /**
         * getapi: the base URLs and dates the backend hands out; API.processApiData applies them.
         */
        fun getAPI() {
            val request = GetApiRequest(
                { response ->
                    ThePlugLog.i(appTAG, "getAPI RESPONSE: $response")
                    try {
                        val json = JSONObject(response)
                        // Only a success flag of 1 passes the data on. Any other answer, a parse
                        // error or a network error is only logged, so Constant keeps the URLs
                        // loaded from prefs in onCreate.
                        if (json.optInt(Constant.KEY_SUCCESS) == 1) API.processApiData(json)
                    } catch (e: JSONException) {
                        ThePlugLog.e(appTAG, "getAPI: $e")
                    }
                },
                { error -> ThePlugLog.e(appTAG, "getAPI Error: $error") })
            // Like every request in this class, it goes through the app instance's queue, so
            // AppController.onCreate must already have run.
            appInstance.addToRequestQueue(request)
        }

        fun getVersionStats() {
            // getVersionStats, incrementEULA and sendRegistrationToken are fire-and-forget: their
            // answers and errors are only logged.
            val request = VersionStatsRequest(
                { response -> ThePlugLog.i(appTAG, "getVersionStats RESPONSE: $response") },
                { error -> ThePlugLog.e(appTAG, "getVersionStats Error: $error") })
            appInstance.addToRequestQueue(request)
        }

        /**
         * Asks the backend whether a newer version is out. With update == 1 the update screen
         * opens on the APK address; kill == 1 makes the update mandatory. A manual check with
         * nothing new says so in a toast.
         */
        fun checkUpdate(activity: Activity, key: String) {
            val request = CheckUpdateRequest(
                { response ->
                    ThePlugLog.i(appTAG, "checkUpdate RESPONSE: $response")
                    try {
                        val json = JSONObject(response)
                        if (json.optInt(Constant.KEY_SUCCESS) == 1) {
                            // updateKILL is set from every successful answer, even when no update
                            // is offered, so a later answer with kill 0 clears it.
                            updateKILL = json.optInt("kill")
                            // optString gives an empty string for a missing field, and then the
                            // built-in Constant.updateURL is used as the APK address.
                            val updateUrl = json.optString(Constant.UPDATE_URL).ifEmpty { Constant.updateURL }
                            if (json.optInt("update") == 1) {
                                // The update screen is started by class name with NEW_TASK and
                                // CLEAR_TOP, so it comes to the front over any copy already open.
                                // Its URL travels as an extra.
                                activity.startActivity(Intent().setClassName(activity, globalUpdateActivity)
                                    .putExtra("extra_update_url", updateUrl)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            } else if (key == activity.getString(R.string.manual_key)) {
                                // Only a manual check says "no update". An automatic check with
                                // nothing new stays silent.
                                showToastShort(activity.getString(R.string.no_update))
                            }
                        }
                    } catch (e: JSONException) {
                        ThePlugLog.e(appTAG, "checkUpdate: $e")
                    }
                },
                { error ->
                    ThePlugLog.e(appTAG, "checkUpdate Error: $error")
                    // Likewise, a failed request is shown only when the check was manual;
                    // automatic checks fail into the log.
                    if (key == activity.getString(R.string.manual_key)) {
                        showToastShort(activity.getString(R.string.network_a_must))
                    }
                })
            appInstance.addToRequestQueue(request)
        }

        fun incrementEULA() {
            val request = IncrementEulaRequest(
                { response -> ThePlugLog.i(appTAG, "incrementEULA RESPONSE: $response") },
                { error -> ThePlugLog.e(appTAG, "incrementEULA Error: $error") })
            appInstance.addToRequestQueue(request)
        }

        fun sendRegistrationToken(deviceModel: String, deviceId: String, token: String) {
            val request = RegistrationTokenRequest(deviceModel, deviceId, token,
                { response -> ThePlugLog.i(appTAG, "sendRegistrationToken RESPONSE: $response") },
                { error -> ThePlugLog.e(appTAG, "sendRegistrationToken Error: $error") })
            appInstance.addToRequestQueue(request)
        }

        /**
         * The older screens' song request: asks what to add to the catalogue and sends it.
         */
        fun sendRequest(activity: Activity) {
            val input = EditText(activity)
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.request_hint))
                .setView(input)
                .setPositiveButton(activity.getString(R.string.alert_dialog_ok)) { _, _ ->
                    val text = input.text.toString().trim()
                    // A blank entry closes the dialog without sending anything, because the text
                    // is trimmed first.
                    if (text.isEmpty()) return@setPositiveButton
                    val request = PlugRequestRequest(text,
                        { response ->
                            ThePlugLog.i(appTAG, "sendRequest RESPONSE: $response")
                            // The confirmation toast shows for any answer the server returns; the
                            // body is not checked.
                            showToastShort(activity.getString(R.string.request_plugged))
                        },
                        { error -> ThePlugLog.e(appTAG, "sendRequest Error: $error") })
                    appInstance.addToRequestQueue(request)
                }
                .setNegativeButton(activity.getString(R.string.alert_dialog_cancel), null)
                .show()
        }

        fun countDownload(name: String, filename: String, albumId: String, songId: Int, typeName: String) {
            // The backend's global count is asked for on every call, and its result is only
            // logged.
            appRepository.countDownload(name, filename, albumId, songId, typeName) { success, message ->
                ThePlugLog.i(appTAG, "countDownload: $success $message")
            }
            // The user's own count of songs (type id 1) and albums (2)
            val album = typeName == Constant.ALBUM_COUNT_NAME
            // A second, per-user count goes out only for a signed-in user and only for the song or
            // album count names. For example, song 42 in album 7 sends id "42" with type "1",
            // while an album count for album 7 sends id "7" with type "2".
            if (userRepository.isLoggedIn() && (album || typeName == Constant.SONG_COUNT_NAME)) {
                appInstance.addToRequestQueue(UserDownloadCountRequest(if (album) albumId else songId.toString(),
                    if (album) "2" else "1", name,
                    { response -> ThePlugLog.i(appTAG, "userDownloadCount RESPONSE: $response") },
                    { error -> ThePlugLog.e(appTAG, "userDownloadCount Error: $error") }))
            }
        }

        /**
         * Starts the daily alarm that resets the download count, and resets it now when the last
         * reset is more than a day old.
         */
        fun checkDownloadCount() {
            // One day in milliseconds, 86,400,000. It is used both for the staleness test and as
            // the alarm interval.
            val day = AlarmManager.INTERVAL_DAY
            // getPrefDate holds the last reset time. If more than a day has passed, for example
            // while the phone was off, the count resets now, before the alarm is set again.
            if (System.currentTimeMillis() - prefs.getPrefDate > day) {
                prefs.resetDownloadCount()
            }
            // ThePlugAlarmReceiver's download-count alarm (its ALARM_CODE and downloadAlarmKey)
            val intent = Intent().setClassName(appContext, "com.galralor.theplug.utility.ThePlugAlarmReceiver")
            intent.putExtra(appContext.getString(R.string.alarm_string), "DownloadCount")
            // Request code 101 with FLAG_UPDATE_CURRENT always produces the same pending intent.
            // AlarmManager replaces an alarm set with an equal intent, so repeated calls keep a
            // single alarm.
            val pendingIntent = PendingIntent.getBroadcast(appContext, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake a sleeping device. The first reset comes a day from now and then
            // roughly daily, since inexact repeating alarms may drift.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + day, day, pendingIntent)
        }

        fun updateRemoteUserDBValue(key: String, field: String, value: String) {
            userRepository.updateUserValue(key, field, value) { success ->
                ThePlugLog.i(appTAG, "updateRemoteUserDBValue: $field=$value $success")
            }
        }

        /**
         * Removes the user's favourites on the backend; on success the account is logged out here.
         */
        fun deleteUSER(activity: Activity, onResult: (NetworkResult) -> Unit) {
            // Loading is reported before the request is even queued, so the caller can show
            // progress immediately.
            onResult(NetworkResult.Loading)
            val request = DeleteUserFavoritesRequest(
                { response ->
                    ThePlugLog.i(appTAG, "deleteUSER RESPONSE: $response")
                    try {
                        val json = JSONObject(response)
                        if (json.optInt(Constant.KEY_SUCCESS) == 1) {
                            val message = activity.getString(R.string.delete_account)
                            // Success reaches the caller first. logoutUser then signs the account
                            // out locally with the same message.
                            onResult(NetworkResult.Success(message))
                            logoutUser(activity, "deleteUSER", message)
                        } else {
                            onResult(NetworkResult.Error(activity.getString(R.string.error_occurred)))
                        }
                    } catch (e: JSONException) {
                        onResult(NetworkResult.Error(activity.getString(R.string.error_occurred)))
                    }
                },
                { error ->
                    ThePlugLog.e(appTAG, "deleteUSER Error: $error")
                    // Network failures carry a fixed English message, while the other errors use
                    // string resources.
                    onResult(NetworkResult.Error("Connection error occurred."))
                })
            appInstance.addToRequestQueue(request)
        }

        /**
         * Turns the callback request into a suspend call. The listeners resume the continuation
         * with the playlists or an error, and a cancelled coroutine hands the request to
         * FetchPlaylistsCancelHandler.
         */
        suspend fun fetchPlaylistsDirectly(userId: String, playlistTypeId: String): List<Playlist> =
            suspendCancellableCoroutine { continuation ->
                val request = FetchPlaylistsRequest(userId, playlistTypeId,
                    FetchPlaylistsResponseListener(continuation), FetchPlaylistsErrorListener(continuation))
                // The cancel handler is registered before the request is queued, so a cancel that
                // arrives early still reaches it.
                continuation.invokeOnCancellation(FetchPlaylistsCancelHandler(request))
                appInstance.addToRequestQueue(request)
            }

        /**
         * Same bridge as fetchPlaylistsDirectly. The response listener also receives userId, id
         * and playlistId along with the continuation.
         */
        suspend fun addToPlaylistRemote(userId: String, id: Int, playlistId: Int, playlistTypeId: Int): PlaylistResult =
            suspendCancellableCoroutine { continuation ->
                val request = AddToPlaylistRequest(userId, id, playlistId, playlistTypeId,
                    AddToPlaylistResponseListener(continuation, userId, id, playlistId),
                    AddToPlaylistErrorListener(continuation))
                continuation.invokeOnCancellation(AddToPlaylistCancelHandler(request))
                appInstance.addToRequestQueue(request)
            }

        /**
         * The older playlist popup's add: typeId 1 adds a song, 2 an album, 3 every song of
         * songList. The popup's progress bar shows while the requests run.
         */
        fun addToPlaylist(
            activity: Activity, name: String, userId: String, id: Int, playlistId: Int, typeId: Int,
            position: Int, keyValue: String?, playlistName: String, songList: ArrayList<Song>?,
            progressBar: ProgressBar?
        ) {
            // The bar shows at once on the calling thread. appScope runs on the main dispatcher,
            // so the bar is hidden on the main thread too, after the suspended calls return.
            progressBar?.visibility = View.VISIBLE
            appScope.launch {
                // For typeId 3 the songs are added one after another, each as type 1, and only the
                // last song's result decides the toast. With a null or empty songList no request
                // is sent and the network-failure toast shows.
                val result = if (typeId == 3) {
                    var last = PlaylistResult.NETWORK_OR_PARSING_FAILURE
                    songList?.forEach { last = addToPlaylistRemote(userId, it.id, playlistId, 1) }
                    last
                } else {
                    addToPlaylistRemote(userId, id, playlistId, typeId)
                }
                progressBar?.visibility = View.GONE
                when (result) {
                    PlaylistResult.SUCCESS -> {
                        // Only a successful add marks the playlists as changed. Duplicates and
                        // errors leave PLAYLIST_AMENDED as it was.
                        PLAYLIST_AMENDED = true
                        showToastShort(name + activity.getString(R.string.blank_space) +
                                activity.getString(R.string.add_to_space) + playlistName)
                    }
                    PlaylistResult.ALREADY_EXISTS -> showToastShort(activity.getString(R.string.already_in_playlist))
                    PlaylistResult.ERROR_ADDING -> showToastShort(activity.getString(R.string.error_adding_playlist))
                    PlaylistResult.NETWORK_OR_PARSING_FAILURE -> showToastShort(activity.getString(R.string.network_a_must))
                }
            }
        }

        /**
         * Removes one song (typeId 1) or album (2) from a playlist; result tells whether it went.
         */
        fun deleteFromPlaylist(
            name: String, userId: String, id: Int, playlistId: Int, playlistTypeId: Int,
            playlistName: String, result: (Boolean) -> Unit
        ) {
            appScope.launch(Dispatchers.IO) {
                // The package-qualified name reaches the file-level function rather than this
                // method of the same name. The work starts on Dispatchers.IO.
                com.galralor.theplug.app.deleteFromPlaylist(userId, id, playlistId, playlistTypeId, result, name, playlistName)
            }
        }

        /**
         * The older lists' remove: the row at position leaves the list once the backend agrees.
         */
        fun deleteFromPlaylist(
            activity: Activity, name: String, userId: String, id: Int, playlistId: Int, playlistTypeId: Int,
            position: Int, tag: String, playlistName: String, list: ArrayList<*>?, adapter: RecyclerView.Adapter<*>? = null
        ) {
            deleteFromPlaylist(name, userId, id, playlistId, playlistTypeId, playlistName) { deleted ->
                ThePlugLog.i(tag, "deleteFromPlaylist: $name $deleted")
                if (deleted) {
                    // The position is checked against the list's bounds first, so a list that
                    // shrank in the meantime does not throw. The adapter is redrawn whether or not
                    // a row was removed.
                    if (list != null && position in list.indices) list.removeAt(position)
                    adapter?.notifyDataSetChanged()
                    PLAYLIST_AMENDED = true
                }
            }
        }

        fun deleteAllFromPlaylist(userId: String, playlistId: Int, playlistTypeId: Int, playlistName: String, result: (Boolean) -> Unit) {
            appScope.launch(Dispatchers.IO) {
                // Package-qualified for the same reason as in deleteFromPlaylist: it reaches the
                // file-level function of the same name, starting on the IO dispatcher.
                com.galralor.theplug.app.deleteAllFromPlaylist(userId, playlistId, playlistTypeId, result, playlistName)
            }
        }

        fun deletePlaylist(activity: Activity, playlistName: String?, playlistId: Int, playlistTypeId: Int) {
            val request = DeletePlaylistRequest(playlistId, playlistTypeId,
                { response ->
                    ThePlugLog.i(appTAG, "deletePlaylist RESPONSE: $response")
                    try {
                        if (JSONObject(response).optInt(Constant.KEY_SUCCESS) == 1) {
                            // On success, the image stored for this playlist is dropped before the
                            // screens are told to reload.
                            prefs.removePlaylistImage(playlistId.toString())
                            triggerPlaylistRefresh()
                            showToastShort("$playlistName " + activity.getString(R.string.deleted))
                        } else {
                            // A success flag other than 1 shows an error toast. Unparseable text
                            // and network errors are only logged.
                            showToastShort(activity.getString(R.string.error_occurred))
                        }
                    } catch (e: JSONException) {
                        ThePlugLog.e(appTAG, "deletePlaylist: $e")
                    }
                },
                { error -> ThePlugLog.e(appTAG, "deletePlaylist Error: $error") })
            appInstance.addToRequestQueue(request)
        }

        /**
         * The older screens' new-playlist: the app's new-playlist dialog, shown over the
         * activity's own views; it makes the playlist and adds the item to it.
         */
        fun newPlaylistDialog(
            activity: Activity, name: String, typeId: Int, id: Int, position: Int, keyValue: String?,
            songList: ArrayList<Song>?, progressBar: ProgressBar?
        ) {
            // Any progress bar the caller showed is hidden before the dialog appears.
            progressBar?.visibility = View.GONE
            // android.R.id.content is the activity's content frame. If it cannot be found, nothing
            // is shown.
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            // A ComposeView added to that frame lets a Compose dialog appear over a View-based
            // screen. It stays attached until the dialog's dismiss removes it.
            val composeView = ComposeView(activity)
            composeView.setContent {
                NewPlaylistDialog(name, typeId, id,
                    onDismissRequest = { root.removeView(composeView) },
                    onPlaylistCreatedRefresh = { triggerPlaylistRefresh() })
            }
            root.addView(composeView)
        }

        /**
         * The older playlist list's rename: asks for the new name and sends editplaylist.
         */
        fun renamePlaylistDialog(activity: Activity, playlistName: String, playlistId: Int) {
            val input = EditText(activity)
            input.setText(playlistName)
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rename))
                .setView(input)
                .setPositiveButton(activity.getString(R.string.alert_dialog_ok)) { _, _ ->
                    val newName = input.text.toString().trim()
                    // A blank new name is ignored and the dialog just closes, since the text is
                    // trimmed first.
                    if (newName.isEmpty()) return@setPositiveButton
                    // A POST form to the single API URL. Volley reads getParams when it builds the
                    // body, so the signed-in user's unique id is read at send time.
                    val request = object : StringRequest(Method.POST, Constant.API_URL,
                        Response.Listener { response ->
                            ThePlugLog.i(appTAG, "renamePlaylistDialog RESPONSE: $response")
                            try {
                                if (JSONObject(response).optInt(Constant.KEY_SUCCESS) == 1) triggerPlaylistRefresh()
                                else showToastShort(activity.getString(R.string.error_occurred))
                            } catch (e: JSONException) {
                                ThePlugLog.e(appTAG, "renamePlaylistDialog: $e")
                            }
                        },
                        Response.ErrorListener { error -> ThePlugLog.e(appTAG, "renamePlaylistDialog Error: $error") }) {
                        override fun getParams(): Map<String, String> = hashMapOf(
                            "tag" to Constant.EDIT_PLAYLIST,
                            "playlist_id" to playlistId.toString(),
                            "playlist_name" to newName,
                            "user_id" to user.uniqueId
                        )
                    }
                    appInstance.addToRequestQueue(request)
                }
                .setNegativeButton(activity.getString(R.string.alert_dialog_cancel), null)
                .show()
        }

        fun updatePlaylistCount(playlistId: Int, songListTotal: Int, playlistImage: String?) {
            val request = UpdatePlaylistCountRequest(playlistId, songListTotal, playlistImage,
                { response -> ThePlugLog.i(appTAG, "updatePlaylistCount RESPONSE: $response") },
                { error -> ThePlugLog.e(appTAG, "updatePlaylistCount Error: $error") })
            appInstance.addToRequestQueue(request)
        }

        /**
         * After a playlist's songs load: when the backend's updated_at differs from the stored
         * one, the new date is stored and the count and image sent to the backend.
         */
        fun updateSongPlaylistPrefs(playlistId: Int, songs: List<Song>) {
            // Only the first song is read. Its playlist_updated_at stands for the whole playlist,
            // and its album image becomes the playlist image. An empty list changes nothing.
            val first = songs.firstOrNull() ?: return
            // The date is stored under the playlist id itself as the key, for example "17" for
            // playlist 17. An unchanged date skips the store and the backend call.
            if (first.playlist_updated_at != prefs.getString(playlistId.toString())) {
                prefs.putString(playlistId.toString(), first.playlist_updated_at)
                prefs.storePlaylistImage(playlistId.toString(), first.album_image)
                updatePlaylistCount(playlistId, songs.size, first.album_image)
            }
        }

        /**
         * Same as updateSongPlaylistPrefs for album playlists; the first album's cover becomes the
         * playlist image.
         */
        fun updateAlbumPlaylistPrefs(playlistId: Int, albums: List<Album>) {
            val first = albums.firstOrNull() ?: return
            if (first.playlist_updated_at != prefs.getString(playlistId.toString())) {
                prefs.putString(playlistId.toString(), first.playlist_updated_at.toString())
                prefs.storePlaylistImage(playlistId.toString(), first.image)
                updatePlaylistCount(playlistId, albums.size, first.image)
            }
        }

        /**
         * Tells the playlist screens to reload from the backend on their next look.
         */
        fun triggerPlaylistRefresh() {
            // Raises four signals at once: the amended flag, the update pref reset to "0", the
            // counter flow and the main network refresh flag.
            PLAYLIST_AMENDED = true
            prefs.putString(getPlaylistUpdatePref(), "0")
            // StateFlow drops a value equal to the current one, so the counter is incremented
            // rather than set. Going from 3 to 4 notifies every collector even when nothing else
            // changed.
            playlistRefresh.value += 1
            NETWORK_MAIN_REFRESH = true
        }

        /**
         * getalbumsongsfav for one album; onSuccess gets the parsed songs on the main thread.
         */
        fun fetchAlbumSongList(albumID: String, onSuccess: (ArrayList<Song>) -> Unit, onFailure: () -> Unit) {
            val request = AlbumSongListRequest(albumID,
                { response ->
                    try {
                        // The body must be a JSON array. Plain text or malformed JSON throws
                        // JSONException, which lands in onFailure. Volley delivers this callback
                        // on the main thread.
                        onSuccess(Constant.getSongResultArray(org.json.JSONArray(response)))
                    } catch (e: JSONException) {
                        ThePlugLog.e(appTAG, "fetchAlbumSongList: $e")
                        onFailure()
                    }
                },
                { error ->
                    ThePlugLog.e(appTAG, "fetchAlbumSongList Error: $error")
                    onFailure()
                })
            appInstance.addToRequestQueue(request)
        }

        /**
         * HEAD request; true only for a 200 answer.
         */
        suspend fun checkUrlExists(url: String): Boolean = withContext(Dispatchers.IO) {
            // Any exception gives false, including a timeout, a refused connection or a malformed
            // URL.
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "HEAD"
                // Redirects are not followed, so a 301 or 302 counts as missing even when its
                // target exists.
                conn.instanceFollowRedirects = false
                // Connecting and reading each may take up to 15 seconds, so a slow server can hold
                // the caller for about 30 seconds.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // Only 200 passes. Answers such as 204, 206 or 404 all give false.
                val ok = conn.responseCode == HttpURLConnection.HTTP_OK
                conn.disconnect()
                ok
            } catch (e: Exception) {
                ThePlugLog.e(appTAG, "checkUrlExists: ${e.message}")
                false
            }
        }

        //************************************************ Downloads ************************************************//

        fun downloadSong(context: Activity, song: Song, downloadSongs: List<Song>) {
            // Spaces in the full link are replaced before the work starts. The download then runs
            // in appScope and outlives the calling screen.
            val audioLink = urlSpace.replace(baseSongsUrl + song.filename, Constant.URL_SPACE_REPLACEMENT)
            appScope.launch {
                com.galralor.theplug.app.downloadSong(context, audioLink, song, song.album_id, downloadSongs)
            }
        }

        /**
         * name is "ZIP" for the album's zip file or "TRACK_LIST" for its songs one by one.
         */
        fun downloadAlbum(activity: Activity, albumUrl: String, songList: ArrayList<Song>?, name: String) {
            appScope.launch {
                // A fresh BooleanRef is passed on each call, so no flag carries over between album
                // downloads. The list's first song, or null, goes along as well.
                com.galralor.theplug.app.downloadAlbum(Ref.BooleanRef(), name, songList, activity, albumUrl, songList?.firstOrNull())
            }
        }

        /**
         * Fetches the update APK into Constant.updateApkFile, reporting each state on the main
         * thread.
         */
        suspend fun downloadAppUpdate(updateURL: String, onProgressUpdate: (DownloadState) -> Unit) {
            withContext(Dispatchers.IO) {
                // The file-level function reports from the IO thread. Each state is re-posted
                // through the main handler, so onProgressUpdate runs on the main thread.
                com.galralor.theplug.app.downloadAppUpdate({ state -> handler.post { onProgressUpdate(state) } }, updateURL)
            }
        }

        fun launchApkInstaller(activity: Activity) {
            // The APK is shared through the app's FileProvider under the authority packageName +
            // ".provider". getUriForFile throws IllegalArgumentException if the file lies outside
            // the provider's configured paths.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", Constant.updateApkFile)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI for this one
            // launch.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no app able to open the package type, the failure is only logged and the
                // user sees nothing.
                ThePlugLog.e(appTAG, "launchApkInstaller: $e")
            }
        }

        /**
         * Every download and keep-offline goes through here: with storage access the work starts
         * at once (type "song", "album", "image" or "offline"); without it the request is kept in
         * prefs and the permission asked for with requestCode, and the activity's
         * onRequestPermissionsResult resumes it.
         */
        fun checkAppPermissionDownload(
            activity: Activity, link: String, trackNum: Int, trackName: String?, albumName: String?,
            artistName: String?, imageUrl: String?, type: String, requestCode: Int, albumId: Int,
            songId: Int, songList: List<Song>?, downloadType: String
        ) {
            // This check runs before anything is stored, so a blocked account leaves any earlier
            // pending request untouched.
            if (userStopDownload == 1) {
                showToastLong(activity.getString(R.string.downloading_disabled_account))
                return
            }
            // The request is kept twice: in prefs, which survive if the process dies while the
            // permission dialog is open, and in the app_ fields below. Null names are stored as
            // the text "null" by toString.
            prefs.putString(appContext.getString(R.string.key_app_link), link)
            prefs.putInt(appContext.getString(R.string.key_track_num), trackNum)
            prefs.putString(appContext.getString(R.string.key_track_name), trackName.toString())
            prefs.putString(appContext.getString(R.string.key_album_name), albumName.toString())
            prefs.putString(appContext.getString(R.string.key_album_artist_name), artistName.toString())
            prefs.putInt(appContext.getString(R.string.key_album_id), albumId)
            prefs.putInt(appContext.getString(R.string.key_track_id), songId)
            prefs.putString(appContext.getString(R.string.key_album_image_url), imageUrl.toString())
            app_Link = link; app_Track_Num = trackNum; app_Track_Name = trackName; app_Album_Name = albumName
            app_Artist_Name = artistName; app_Album_ImageURL = imageUrl; app_Album_ID = albumId
            // The list is copied, so later changes by the caller do not alter the pending request.
            // app_Song_ID and app_Track_ID both receive songId.
            app_Song_ID = songId; app_Track_ID = songId; app_SongList = songList?.let { ArrayList(it) }

            // Without permission the work waits: the activity's permission result must call back
            // in with the stored values. On Android 10 and later hasStoragePermission is true, so
            // this branch never runs there.
            if (!hasStoragePermission) {
                requestStoragePermission(activity, requestCode)
                return
            }
            // An unknown type does nothing. For "album", DOWNLOAD_TYPE_TRACKS queues each song
            // separately; any other downloadType fetches the single album file at link.
            when (type) {
                "song" -> downloadTrack(link, trackNum, trackName.toString(), albumName, artistName, albumId, songId)
                "album" -> if (downloadType == Constant.DOWNLOAD_TYPE_TRACKS) downloadAlbumTracks(songList)
                           else downloadAlbumFile(albumName.toString(), artistName.toString(), link, albumId, songId)
                "image" -> downloadAlbumImage(albumName, artistName, imageUrl)
                "offline" -> keepOffline(songId, link)
            }
        }

        /**
         * The older lists' download button: the same as checkAppPermissionDownload for one song.
         */
        fun downloadFileCheck(
            activity: Activity, link: String, trackNum: Int, trackName: String?, albumName: String?,
            artistName: String?, type: String, requestCode: Int, albumId: String, songId: String, downloadType: String
        ) {
            // The HEAD check runs first, in appScope; a missing file ends with a toast. Ids that
            // are not numbers become 0, and no image URL or song list is passed.
            appScope.launch {
                if (checkUrlExists(link)) {
                    checkAppPermissionDownload(activity, link, trackNum, trackName, albumName, artistName, null,
                        type, requestCode, albumId.toIntOrNull() ?: 0, songId.toIntOrNull() ?: 0, null, downloadType)
                } else {
                    showToastShort(appContext.getString(R.string.track_unavailable_download))
                }
            }
        }

        private fun enqueueDownload(link: String, title: String?, description: String, subPath: String): Long {
            // The notification stays visible while downloading and after completion. subPath is
            // relative to the public Music folder.
            val request = DownloadManager.Request(Uri.parse(link))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, subPath)
            // The returned id is the one DownloadManager reports in its completion broadcast.
            return downloadManager.enqueue(request)
        }

        /**
         * Replaces Constant.stringToReplace with Constant.REPLACEMENT_STRING so the name can serve
         * as a folder name. A null name becomes the folder "null".
         */
        private fun folderName(name: String?): String = name.toString().replace(Constant.stringToReplace, Constant.REPLACEMENT_STRING)

        /**
         * Takes the last path segment first, so a dot in a folder name is ignored. For example,
         * ".../a.b/song.flac" gives "flac", and ".../a.b/track" has no dot and falls back to
         * "mp3".
         */
        private fun extensionOf(link: String): String = link.substringAfterLast('/').substringAfterLast('.', "mp3")

        /**
         * One song into the app's music folder under album artist and album; the file is named by
         * the song's id so the lists can tell it is on the device.
         */
        fun downloadTrack(link: String, trackNum: Int, trackName: String, albumName: String?, artistName: String?, albumId: Int, trackId: Int) {
            // For artist "A", album "B", id 42 and a link ending in ".mp3", the file lands at
            // baseFolderLocation/A/B/42.mp3 under the Music folder.
            val subPath = baseFolderLocation + "/" + folderName(artistName) + "/" + folderName(albumName) + "/" + trackId + "." + extensionOf(link)
            enqueueDownload(link, "$trackNum. $trackName", appContext.getString(R.string.song_download_desc), subPath)
            // The absolute path of the most recent song download is kept here; each new song
            // download overwrites it.
            prefs.putString(appContext.getString(R.string.key_download_track), getAbsoluteDir(subPath).absolutePath)
            prefs.addDownloadCount()
            // The file name sent with the count is the last segment of the link.
            countDownload(trackName, link.substringAfterLast('/'), albumId.toString(), trackId, Constant.SONG_COUNT_NAME)
            showToastShort(appContext.getString(R.string.downloading) + " " + trackName)
        }

        /**
         * The album's zip file, named after the album.
         */
        fun downloadAlbumFile(albumName: String, artistName: String, link: String, albumId: Int, songId: Int) {
            // The album file sits beside the album folder, not inside it. Album "B" by artist "A"
            // from a ".zip" link becomes baseFolderLocation/A/B.zip.
            val subPath = baseFolderLocation + "/" + folderName(artistName) + "/" + folderName(albumName) + "." + extensionOf(link)
            enqueueDownload(link, albumName, appContext.getString(R.string.album_download_desc), subPath)
            prefs.addDownloadCount()
            countDownload(albumName, link.substringAfterLast('/'), albumId.toString(), songId, Constant.ALBUM_COUNT_NAME)
            showToastShort(appContext.getString(R.string.downloading) + " " + albumName)
        }

        /**
         * Each song of the album as its own download; downloadTrackList holds their ids so the
         * completion receivers can tell when the last one is in.
         */
        fun downloadAlbumTracks(songList: List<Song>?) {
            // A null list queues nothing, counts nothing and shows no toast.
            val songs = songList ?: return
            for (song in songs) {
                val link = urlSpace.replace(baseSongsUrl + song.filename, Constant.URL_SPACE_REPLACEMENT)
                val subPath = baseFolderLocation + "/" + folderName(song.album_artist_name) + "/" +
                        folderName(song.album_name) + "/" + song.id + "." + extensionOf(link)
                // The notification title is the track number and name, such as "3. Song". Each
                // song goes into its own album folder, named by its id.
                val id = enqueueDownload(link, "${song.num}. ${song.name}", appContext.getString(R.string.album_download_desc), subPath)
                // Each queued id is added, so a finished download's id can be matched against this
                // album's set.
                downloadTrackList!!.add(id)
            }
            // The album is counted once, using the first song's album fields, however many tracks
            // were queued.
            songs.firstOrNull()?.let {
                prefs.addDownloadCount()
                countDownload(it.album_name, it.album_file.toString(), it.album_id.toString(), it.id, Constant.ALBUM_COUNT_NAME)
                showToastShort(appContext.getString(R.string.downloading) + " " + it.album_name)
            }
        }

        fun downloadAlbumImage(albumName: String?, artistName: String?, imageUrl: String?) {
            val link = imageUrl ?: return
            // The cover goes inside the album folder and is named after the album. A ".jpg" link
            // for album "B" by "A" becomes A/B/B.jpg.
            val subPath = baseFolderLocation + "/" + folderName(artistName) + "/" + folderName(albumName) + "/" +
                    folderName(albumName) + "." + extensionOf(link)
            enqueueDownload(link, albumName, appContext.getString(R.string.image_download_desc), subPath)
        }

        // Ids of the album songs still downloading
        var downloadTrackList: ArrayList<Long>? = ArrayList()
        val DOWNLOAD_TYPE_SINGLE: String
            get() = Constant.DOWNLOAD_TYPE_SINGLE

        //************************************************ Storage ************************************************//

        val baseFolderLocation: String
            get() = "/" + appContext.getString(R.string.app_name_folder)
        /**
         * The cache and offline folder names come from string resources. Each getter adds a
         * leading slash so it can be appended to baseFolderLocation.
         */
        val stringCacheFolder: String
            get() = "/" + appContext.getString(R.string.cache_folder)
        val stringOfflineFolder: String
            get() = "/" + appContext.getString(R.string.offline_folder)

        /**
         * path under the device's shared music folder.
         */
        fun getAbsoluteDir(path: String): File =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), path)

        fun getAbsoluteDir(context: Context, path: String): String = getAbsoluteDir(path).absolutePath

        // The folder downloads and offline songs go under
        val getThePlugDir: File
            get() = getAbsoluteDir(baseFolderLocation)

        /**
         * Creates the folder and any missing parents when it is absent, then returns it.
         */
        fun getGetMakeCacheDir(): File {
            val dir = getAbsoluteDir(baseFolderLocation + stringCacheFolder)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

        private val offlineDir: File
            get() = getAbsoluteDir(baseFolderLocation + stringOfflineFolder)

        /**
         * Free space on the shared storage, in megabytes.
         */
        val megAvailable: Long
            get() {
                // Measures the volume that holds external storage. Dividing by 1,048,576
                // truncates, so 1,572,864 free bytes read as 1 MB.
                val stat = StatFs(Environment.getExternalStorageDirectory().path)
                return stat.availableBytes / (1024 * 1024)
            }

        /**
         * Android 10 and later need no permission to save into the shared folders.
         */
        val hasStoragePermission: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        fun getCheckWriteExternalPermission(): Boolean = hasStoragePermission

        /**
         * Returns true at once when permission is already held. Otherwise it only opens the system
         * dialog and returns false; the answer arrives later in the activity's
         * onRequestPermissionsResult under requestCode.
         */
        fun requestStoragePermission(activity: Activity, requestCode: Int): Boolean {
            if (hasStoragePermission) return true
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            return false
        }

        /**
         * True when the user turned the storage permission down for good.
         */
        fun isNeverAskAgain(activity: Activity): Boolean =
            !hasStoragePermission && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        fun isUserCheckNeverAskAgain(activity: Activity): Boolean = isNeverAskAgain(activity)

        /**
         * The when handles WRITE_SETTINGS. If that permission is missing and request is true, the
         * system page for this package opens. The returned value still reflects the state before
         * the user acts.
         */
        fun checkPermission(activity: Activity, permission: PermissionID, request: Boolean): Boolean {
            val granted = when (permission) {
                PermissionID.WRITE_SETTINGS -> Settings.System.canWrite(activity)
            }
            if (!granted && request) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)))
            }
            return granted
        }

        /**
         * The file name without folders and extension: "/a/b/123.mp3" gives "123".
         */
        fun getRemovePathAndExtension(filePath: String): String = File(filePath).nameWithoutExtension

        /**
         * Ids of the songs saved under path, read from the file names.
         */
        fun getDownloadedSongIds(path: String): Set<Int> =
            File(path).walkTopDown().filter { it.isFile }.mapNotNull { it.nameWithoutExtension.toIntOrNull() }.toSet()

        /**
         * Matches any file whose name without extension is the id, so 42.mp3 and 42.m4a both
         * count. A missing or unreadable folder makes listFiles return null, which counts as no
         * file.
         */
        private fun offlineFile(id: Int): File? = offlineDir.listFiles()?.firstOrNull { it.nameWithoutExtension == id.toString() }

        fun offlineFileExists(id: Int): Boolean = offlineFile(id) != null

        fun offlineFileExists(context: Context, id: Int): Boolean = offlineFileExists(id)

        /**
         * The same id match in the cache folder. The folder is created by this check when absent.
         */
        fun cacheFileExists(id: Int): Boolean =
            getGetMakeCacheDir().listFiles()?.any { it.nameWithoutExtension == id.toString() } == true

        /**
         * Saves the song into the offline folder, named by its id.
         */
        fun keepOffline(id: Int, link: String) {
            // The file is named by id plus extension so that offlineFile can find it: song 42 from
            // a ".mp3" link becomes 42.mp3 in the offline folder.
            val subPath = baseFolderLocation + stringOfflineFolder + "/" + id + "." + extensionOf(link)
            enqueueDownload(link, appContext.getString(R.string.app_name), appContext.getString(R.string.offline), subPath)
            showToastShort(appContext.getString(R.string.downloading) + " " + appContext.getString(R.string.offline))
        }

        fun keepOffline(activity: Activity, id: Int, link: String?) {
            keepOffline(id, link.toString())
        }

        /**
         * The older lists' keep-offline: size check first, see app/MakeAvailableOffline.
         */
        fun offlineFileSize(activity: Activity, id: Int, link: String) {
            // Runs in appScope, so the size check and download continue after the calling screen
            // closes.
            appScope.launch { makeAvailableOffline(link, id, activity) }
        }

        fun offlineSong(context: Context, coroutineScope: CoroutineScope, offlineAudioModel: AudioModel) {
            // Needs an Activity behind the context, otherwise nothing happens. It runs in the
            // caller's scope, so leaving that screen cancels it, unlike offlineFileSize.
            val activity = getFindActivity(context) ?: return
            val link = urlSpace.replace(offlineAudioModel.song_url, Constant.URL_SPACE_REPLACEMENT)
            coroutineScope.launch { makeAvailableOffline(link, offlineAudioModel.id, activity) }
        }

        /**
         * Deletes a file the app saved; true when it is gone.
         */
        fun deleteOfflineFile(activity: Activity, file: File): Boolean {
            // delete is only tried when the file exists. The media store row is removed only after
            // the file is gone, matched by its absolute path in the DATA column.
            val deleted = file.exists() && file.delete()
            if (deleted) {
                activity.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + "=?", arrayOf(file.absolutePath))
            }
            return deleted
        }

        fun deleteOfflineDirectory() {
            // Removes the offline folder and everything inside it; no media store rows are touched
            // here.
            offlineDir.deleteRecursively()
        }

        fun deleteAudio(file: File): Boolean = file.deleteRecursively()

        /**
         * Android 11 and later: asks the user to let the app delete the given media entries.
         */
        fun deleteAudioAPI30(context: Context, requestCode: Int, uris: List<Uri>) {
            // Below Android 11 nothing happens. The context must be an Activity for the cast, and
            // the user's answer returns through onActivityResult under requestCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val pendingIntent = MediaStore.createDeleteRequest(context.contentResolver, uris)
                (context as Activity).startIntentSenderForResult(pendingIntent.intentSender, requestCode, null, 0, 0, 0)
            }
        }

        /**
         * The media store entry of the file at path, or null when it has none.
         */
        fun getFilePathToMediaID(context: Context, path: String): Uri? {
            // The DATA column must equal path exactly, so the absolute path the media store
            // recorded is needed. use closes the cursor on every exit, including the early return.
            context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media._ID),
                MediaStore.Audio.Media.DATA + "=?", arrayOf(path), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                }
            }
            return null
        }

        /**
         * After an offline song is deleted: the stored offline index moves back when it pointed
         * past the end of the list.
         */
        fun removeOfflinePrefsID(list: List<Offline>, songId: Int) {
            // With 3 songs left and a stored index of 3, the index becomes 2. An index already
            // inside the list is left alone.
            if (prefs.getLoadOfflineIndex() >= list.size) prefs.storeOfflineIndex(list.size - 1)
            ThePlugLog.i(appTAG, "removeOfflinePrefsID: $songId")
        }

        val monthImageResource: Int
            get() = when (Calendar.getInstance().get(Calendar.MONTH)) {
                // Calendar months count from 0 for January, so each case names its constant. Only
                // December falls through to else.
                Calendar.JANUARY -> R.drawable.bkg_01_january
                Calendar.FEBRUARY -> R.drawable.bkg_02_february
                Calendar.MARCH -> R.drawable.bkg_03_march
                Calendar.APRIL -> R.drawable.bkg_04_april
                Calendar.MAY -> R.drawable.bkg_05_may
                Calendar.JUNE -> R.drawable.bkg_06_june
                Calendar.JULY -> R.drawable.bkg_07_july
                Calendar.AUGUST -> R.drawable.bkg_08_august
                Calendar.SEPTEMBER -> R.drawable.bkg_09_september
                Calendar.OCTOBER -> R.drawable.bkg_10_october
                Calendar.NOVEMBER -> R.drawable.bkg_11_november
                else -> R.drawable.bkg_12_december
            }

        //************************************************ Favourites ************************************************//

        fun checkFavouriteSong(song: Song): Boolean = prefs.getFavouriteSongs?.any { it.id == song.id } == true

        /**
         * Favourites are matched by id only. The stored copy with that id is what gets removed, so
         * changed fields on the passed song do not block removal. A null favourites list counts as
         * not a favourite, and the click adds the song.
         */
        fun handleFavouriteClick(song: Song, context: Context) {
            if (checkFavouriteSong(song)) {
                prefs.getFavouriteSongs?.firstOrNull { it.id == song.id }?.let { prefs.removeFavouriteSong(it) }
                showToastShort(context, song.name + " " + context.getString(R.string.removed_from_space))
            } else {
                prefs.addFavouriteSong(song)
                showToastShort(context, song.name + " " + context.getString(R.string.add_to_space))
            }
        }

        //************************************************ Model ************************************************//

        /**
         * The Song form of a queue entry; songs stay as they are.
         */
        fun toSong(model: AudioModel): Song {
            // A Song is returned as the same object. Other models get zeros and empty strings for
            // the fields AudioModel lacks, and model.id also fills a second id slot.
            if (model is Song) return model
            return Song(model.id, model.name, model.artist_name, model.length, model.album_id, model.num, 0, 0,
                model.album_artist_name, model.filename, "", 0, model.genre_name, model.album_name, model.album_file,
                model.year, model.album_length, 0, model.id, "", 0, model.playlist_id, "", "", 0, 0, "", "",
                model.song_url, model.album_image_url)
        }

        //************************************************ Time ************************************************//

        // Offline lengths are in milliseconds, everything the backend sends in seconds
        private fun isMillisKey(key: String?): Boolean =
            key == appContext.getString(R.string.offline_key) || key == appContext.getString(R.string.offline_adapter_key)

        /**
         * "m:ss", or "h:mm:ss" from an hour on.
         */
        fun formatDurationLong(millis: Long): String {
            // Integer division drops the leftover milliseconds. 3,725,400 ms is 3725 s, or 1 h 2
            // min 5 s, giving "1:02:05"; 65,000 ms gives "1:05". Locale.US keeps ASCII digits
            // whatever the device language.
            val totalSeconds = millis / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            else String.format(Locale.US, "%d:%02d", minutes, seconds)
        }

        /**
         * With an offline key, time is taken as milliseconds; otherwise as seconds. So 200 with a
         * non-offline key becomes 200,000 ms, shown as "3:20".
         */
        fun formatDurationInt(time: Int, key: String?): String =
            formatDurationLong(if (isMillisKey(key)) time.toLong() else time * 1000L)

        fun getMilliTime(time: Long, key: String?): String =
            formatDurationLong(if (isMillisKey(key)) time else time * 1000L)

        /**
         * Widened to Long first, so seconds times 1000 cannot overflow an Int.
         */
        fun getMilliTime(time: Int, key: String?): String = getMilliTime(time.toLong(), key)

        /**
         * The older player's position text: elapsed, or with remaining true the time left as
         * "-m:ss". counter is in milliseconds.
         */
        fun getCounterTime(length: Int, counter: Int, adapter: String?, remaining: Boolean): String {
            val lengthMillis = if (isMillisKey(adapter)) length.toLong() else length * 1000L
            // Remaining time stops at zero. With a length of 180 s, a counter of 60,000 ms gives
            // "-2:00", and a counter of 200,000 ms gives "-0:00".
            return if (remaining) "-" + formatDurationLong((lengthMillis - counter).coerceAtLeast(0))
            else formatDurationLong(counter.toLong())
        }

        //************************************************ UI ************************************************//

        fun showToastShort(message: String) {
            // Uses the application context, so the toast still shows after the screen that asked
            // for it has gone.
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }

        fun showToastShort(context: Context?, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun showToastLong(message: String) {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }

        fun showToastLong(context: Context?, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        fun showSnack(view: View?, message: String, color: Int) {
            val v = view ?: return
            // Both snack helpers return quietly for a null view. The colour applies only to the
            // message text.
            val snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG)
            snackbar.setTextColor(color)
            snackbar.show()
        }

        fun showIndefiniteSnack(view: View?, message: String, color: Int) {
            val v = view ?: return
            val snackbar = Snackbar.make(v, message, Snackbar.LENGTH_INDEFINITE)
            snackbar.setTextColor(color)
            snackbar.show()
        }

        fun showOfflineSnack(view: View?) {
            // Shown only while isNetworkConnected is false. The indefinite snack stays until it is
            // dismissed or replaced.
            if (!isNetworkConnected()) showIndefiniteSnack(view, appContext.getString(R.string.OFFLINE), Color.RED)
        }

        fun offlineCastSnack(view: View?, message: String) {
            showSnack(view, message, Color.YELLOW)
        }

        fun closeKeyboard(activity: Activity?) {
            val a = activity ?: return
            // When nothing has focus, a new, unattached View stands in so that there is a view to
            // read a window token from.
            val view = a.currentFocus ?: View(a)
            val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        private var pDialog: ProgressDialog? = null

        /**
         * The older search's see-through busy dialog.
         */
        @Suppress("DEPRECATION")
        fun showTransPDialog(activity: Activity) {
            // Any open dialog is dismissed first, so at most one exists at a time. It cannot be
            // cancelled with back and stays until hidePDialog runs.
            hidePDialog()
            pDialog = ProgressDialog(activity, R.style.IntoxDarkPDialog).apply {
                setCancelable(false)
                show()
            }
        }

        fun hidePDialog() {
            // Safe to call when nothing is showing; the field is cleared so the dismissed dialog
            // is not held.
            pDialog?.dismiss()
            pDialog = null
        }

        fun vibrate(milliseconds: Long, amplitude: Int, repeat: Boolean) {
            val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A two-step waveform: no delay, then milliseconds at the given amplitude. Repeat
            // index 0 loops from the start until the vibration is cancelled; -1 plays once.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, milliseconds), intArrayOf(0, amplitude), if (repeat) 0 else -1))
        }

        /**
         * The Activity a Compose context stands for, or null.
         */
        fun getFindActivity(context: Context): Activity? {
            // Unwraps ContextWrapper layers until an Activity appears. Reaching the application
            // context, or any non-wrapper, ends the loop with null.
            var c: Context? = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }

        fun loadImage(activity: Activity, imageUrl: String?, imageView: ImageView?, adapter: String?) {
            val view = imageView ?: return
            // For offline keys imageUrl is a local file path, and the cover is read from the
            // file's tags. Every other key loads imageUrl from the network through Picasso.
            if (isMillisKey(adapter) && imageUrl != null) {
                // Offline songs carry their artwork inside the file
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(imageUrl)
                    val art = retriever.embeddedPicture
                    // If the file has no embedded picture, or any step throws, the launcher icon
                    // is shown instead.
                    if (art != null) view.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.size))
                    else view.setImageResource(R.mipmap.ic_launcher)
                } catch (e: Exception) {
                    view.setImageResource(R.mipmap.ic_launcher)
                } finally {
                    // release runs in finally, so the retriever is freed even when setDataSource
                    // throws.
                    retriever.release()
                }
            } else {
                // A null imageUrl makes Picasso show the placeholder without a request.
                Picasso.get().load(imageUrl).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(view)
            }
        }

        fun getAppPlaylistImage(fragmentManager: FragmentManager, imageUrl: String, imageView: ImageView?) {
            val view = imageView ?: return
            Picasso.get().load(imageUrl).placeholder(R.drawable.ic_playlist_play_grey_big)
                .error(R.drawable.ic_playlist_play_grey_big).into(view)
        }

        fun setRepeatButtonState(context: Context, button: Button?) {
            val b = button ?: return
            // A value of 1 selects the repeat-once icon and 2 the repeat icon. Any other value, 0
            // included, shows the repeat-off icon.
            when (prefs.getRepeatValue) {
                1 -> b.setBackgroundResource(R.drawable.ic_repeat_once_white)
                2 -> b.setBackgroundResource(R.drawable.ic_repeat_white)
                else -> b.setBackgroundResource(R.drawable.ic_repeat_off_white)
            }
        }

        /**
         * Logs each extra of intent under tag.
         */
        fun printIntentExtras(intent: Intent?, tag: String) {
            val extras = intent?.extras ?: return
            // Every extra is logged with its value's string form, so large values show up in full
            // in the log.
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                ThePlugLog.d(tag, "$key: ${extras.get(key)}")
            }
        }

        fun printIntentExtras(activity: Activity, intent: Intent?) {
            printIntentExtras(intent, activity.javaClass.simpleName)
        }

        //************************************************ Ads ************************************************//

        fun isGooglePlayServicesAvailable(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        /**
         * As isGooglePlayServicesAvailable, showing Google's fix-it dialog when the user can act.
         */
        fun isGooglePlayServicesAvailableDialog(activity: Activity): Boolean {
            val availability = GoogleApiAvailability.getInstance()
            // Any result other than SUCCESS returns false, including errors the user could fix.
            val result = availability.isGooglePlayServicesAvailable(activity)
            if (result != ConnectionResult.SUCCESS) {
                // Google's dialog appears only for errors the user can resolve. 2404 is the
                // request code its result returns under, and getErrorDialog may give null.
                if (availability.isUserResolvableError(result)) availability.getErrorDialog(activity, result, 2404)?.show()
                return false
            }
            return true
        }

        private val isAdFree: Boolean
            get() = prefs.getBoolean(appContext.getString(R.string.key_adfree)) || user.adFree != 0

        /**
         * The banner at the foot of the older screens, for users without ad-free.
         */
        fun footerAd(activity: Activity) {
            // Screens without an adView do nothing. For ad-free users the banner is hidden rather
            // than loaded.
            val adView = activity.findViewById<AdView>(R.id.adView) ?: return
            if (isAdFree) {
                adView.visibility = View.GONE
                return
            }
            adView.loadAd(AdRequest.Builder().build())
        }

        fun interstitialAd(activity: Activity) {
            if (isAdFree) return
            // The ad is shown from onAdLoaded, that is as soon as it loads. A failed load shows
            // nothing.
            val ad = InterstitialAd(activity)
            ad.adUnitId = activity.getString(R.string.ads_interstitial)
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    ad.show()
                }
            }
            ad.loadAd(AdRequest.Builder().build())
        }

        //************************************************ Navigation ************************************************//

        fun loginDialog(activity: Activity?, extra: String) {
            val a = activity ?: return
            ThePlugLog.i(appTAG, "loginDialog from $extra")
            // Opened by class name with NEW_TASK and CLEAR_TOP; extra is only written to the log.
            a.startActivity(Intent().setClassName(a, globalLoginActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        /**
         * Asks for the password again before an account change.
         */
        fun loginUserEditDialog(activity: Activity?, email: String) {
            val a = activity ?: return
            // The reauthentication mode and the email go as extras, so the profile screen opens
            // straight on the password prompt.
            a.startActivity(Intent().setClassName(a, globalProfileSettingsActivity)
                .putExtra("extra_screen_mode", "mode_reauthentication")
                .putExtra("extra_email_key", email)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Signs the user out here: session, login flag and cached playlists go. onProgress gets
         * the message to show while it runs and null once it is done; key says who asked.
         */
        fun logoutUser(activity: Activity, key: String, message: String? = null, onProgress: ((String?) -> Unit)? = null) {
            ThePlugLog.i(appTAG, "logoutUser: $key")
            // With no message, the text "Logging out..." is sent.
            onProgress?.invoke(message ?: "Logging out...")
            // A local sign-out: no request goes to the backend here. The session, login flag,
            // cached playlists and playlist images are cleared in this order.
            userRepository.logout()
            prefs.setLogin(false)
            prefs.removeCachedPlaylist()
            prefs.clearPlaylistImages()
            // prefResumeMethod checks this flag to recreate screens built for the old account.
            USER_ACCOUNT_REFRESH = true
            // After two seconds on the main handler, onProgress receives null and the toast shows.
            handler.postDelayed({
                onProgress?.invoke(null)
                showToastShort("Logged out")
            }, 2000)
        }

        /**
         * Starts the app again from its launcher activity and ends this process.
         */
        fun doRestart(context: Context) {
            // Without a launch intent the method returns and the process keeps running.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1234, so
            // only this launch is scheduled.
            val pendingIntent = PendingIntent.getActivity(context, 1234, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires 100 ms later, after exitProcess has ended this process, and starts
            // the app in a fresh task.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
            exitProcess(0)
        }

        /**
         * Wipes the app's preferences, databases, caches and saved files, then restarts.
         */
        fun clearApplicationData(activity: Activity) {
            // Clears preferences and the session first, then the cache directory and every
            // database file, and restarts last. The restart ends the process, so nothing placed
            // after it would run.
            prefs.clearAppPref()
            prefs.clearPlaylistImages()
            defaultPrefs.clearDefaultPref()
            userRepository.logout()
            activity.cacheDir.deleteRecursively()
            for (name in activity.databaseList()) activity.deleteDatabase(name)
            doRestart(activity)
        }

        fun launchAppSettings(activity: Activity, packageName: String) {
            // Opens the system details page for packageName, where the user can change
            // permissions.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }

        /**
         * The donation page in the browser.
         */
        fun launchDonateActivity(context: Context) {
            // Opens in whatever browser handles the URL. openUrl only logs the failure when none
            // can.
            openUrl(context, Constant.DOWNLOAD_SITE_URL + "/donate")
        }

        fun launchFav(activity: Activity) {
            // Both launchers open the same activity, by class name, with no extras.
            activity.startActivity(Intent().setClassName(activity, offlineActivity))
        }

        fun launchOfflineActivity(activity: Activity) {
            activity.startActivity(Intent().setClassName(activity, offlineActivity))
        }

        private fun openUrl(context: Context, url: String) {
            // NEW_TASK lets this start from a non-activity context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ThePlugLog.e(appTAG, "openUrl: $e")
            }
        }

        /**
         * The app's download site, where the latest APK can be had.
         */
        fun openWebPage(context: Context) {
            openUrl(context, Constant.DOWNLOAD_SITE_URL)
        }

        fun emailSupport(context: Context) {
            // A mailto URI with ACTION_SENDTO limits the chooser to email apps. The subject
            // carries the app name and version.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constant.SUPPORT_EMAIL))
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + appVersion)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_support)))
            } catch (e: ActivityNotFoundException) {
                ThePlugLog.e(appTAG, "emailSupport: $e")
            }
        }

        fun shareThePlug(context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + " " + Constant.DOWNLOAD_SITE_URL)
            val chooser = Intent.createChooser(intent, context.getString(R.string.action_share))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NEW_TASK on the chooser lets context be the application context.
            context.startActivity(chooser)
        }

        fun sharePlug(song: Song, context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // The text reads "Name - Artist (Album) " followed by the share text and the site
            // address.
            intent.putExtra(Intent.EXTRA_TEXT, song.name + " - " + song.artist_name + " (" + song.album_name + ") " +
                    context.getString(R.string.share_text) + " " + Constant.DOWNLOAD_SITE_URL)
            val chooser = Intent.createChooser(intent, context.getString(R.string.action_share))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }

        /**
         * The privacy statement text, read from its HTML string.
         */
        fun eulaGDPRString(context: Context): String =
            androidx.core.text.HtmlCompat.fromHtml(context.getString(R.string.gdpr_string_html),
                androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

        fun getChannelName1(): String = appContext.getString(R.string.channel_media)

        fun getChannelDescription(): String = appContext.getString(R.string.channel_description)

        fun registerReceiverIfNeeded(context: Context, receiver: BroadcastReceiver, action: String, isRegistered: Boolean, onRegistered: (Boolean) -> Unit) {
            // isRegistered is the caller's own flag, and onRegistered(true) lets it store the new
            // state. RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
            if (isRegistered) return
            ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_EXPORTED)
            onRegistered(true)
        }

        fun unregisterReceiverIfNeeded(context: Context, receiver: BroadcastReceiver, isRegistered: Boolean, onUnregistered: (Boolean) -> Unit) {
            // A receiver that was never registered makes unregisterReceiver throw
            // IllegalArgumentException, which is logged. The caller's flag is reset to false
            // either way.
            if (!isRegistered) return
            try {
                context.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                ThePlugLog.e(appTAG, "unregisterReceiverIfNeeded: $e")
            }
            onUnregistered(false)
        }

        /**
         * Tells the playback service of a settings change, as an action its onStartCommand reads.
         */
        fun sendServiceIntentAction(action: String, key: String, value: Any) {
            // Booleans and Ints keep their types in the extra; any other value is sent as its
            // toString text.
            val intent = Intent(appContext, com.galralor.theplug.service.ThePlugService::class.java).setAction(action)
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
            // On Android 8 and later, startService throws IllegalStateException while the app is
            // in the background.
            appContext.startService(intent)
        }

        fun prefResumeMethod(activity: Activity) {
            // The flag is cleared before recreate, so the rebuilt activity does not recreate
            // itself again.
            if (USER_ACCOUNT_REFRESH) {
                USER_ACCOUNT_REFRESH = false
                activity.recreate()
            }
        }

        fun viewAlbum(
            activity: Activity, albumId: Int, albumName: String?, artistName: String?, albumFile: String?, imageUrl: String?,
            year: String?, genre: String?, albumLength: Int, ndisc: Int, artistId: Int, sharedView: View?
        ) {
            // Started by class name. The extras use string-resource keys, and the keys must match
            // what AlbumSongsActivity reads.
            val intent = Intent().setClassName(activity, albumSongsActivity)
            intent.putExtra(activity.getString(R.string.id), albumId)
            intent.putExtra(activity.getString(R.string.album_name), albumName)
            intent.putExtra(activity.getString(R.string.artist_name), artistName)
            intent.putExtra(activity.getString(R.string.album_file), albumFile)
            intent.putExtra(activity.getString(R.string.image_url), imageUrl)
            intent.putExtra(activity.getString(R.string.year), year)
            intent.putExtra(activity.getString(R.string.genre_name), genre)
            intent.putExtra(activity.getString(R.string.album_length), albumLength)
            intent.putExtra(activity.getString(R.string.ndisc), ndisc)
            intent.putExtra(activity.getString(R.string.artist_id), artistId)
            // AlbumSongsActivity picks its fragment by which key the extras hold
            intent.putExtra(activity.getString(R.string.album_song_key), activity.getString(R.string.album_song_key))
            activity.startActivity(intent)
        }

        fun viewArtistAlbum(activity: Activity?, layout: View?, artistId: Int, artistName: String?, key: String, sharedView: View?) {
            val a = activity ?: return
            val intent = Intent().setClassName(a, albumSongsActivity)
            intent.putExtra(a.getString(R.string.artist_id), artistId)
            intent.putExtra(a.getString(R.string.artist_name), artistName)
            // The key is used as both the extra's name and its value, like the album key in
            // viewAlbum.
            intent.putExtra(key, key)
            a.startActivity(intent)
        }

        fun viewPlaylist(
            activity: Activity?, playlistId: Int, playlistName: String?, playlistImage: String?, itemCount: Int,
            position: Int, typeId: Int, sharedView: View?
        ) {
            val a = activity ?: return
            val intent = Intent().setClassName(a, albumSongsActivity)
            intent.putExtra(a.getString(R.string.playlist_id), playlistId)
            intent.putExtra(a.getString(R.string.playlist_name), playlistName)
            intent.putExtra(a.getString(R.string.playlist_image), playlistImage)
            intent.putExtra(a.getString(R.string.item_count), itemCount)
            intent.putExtra(a.getString(R.string.pos), position)
            // typeId 1 opens the song playlist screen; any other value opens the album playlist
            // screen.
            val key = a.getString(if (typeId == 1) R.string.playlist_song_key else R.string.playlist_album_key)
            intent.putExtra(key, key)
            a.startActivity(intent)
        }

        //********************************************* Older player service *********************************************//


        private fun serviceIntent(context: Context): Intent =
            Intent().setClassName(context, "com.galralor.theplug.app.ThePlugService")

        /**
         * The older service is addressed by class name, and each control is a bare action on its
         * intent.
         */
        private fun sendServiceAction(context: Context, action: String) {
            context.startService(serviceIntent(context).setAction(action))
        }

        fun playMediaIntentService(context: Context) = sendServiceAction(context, "theplug.action.play")
        fun pauseMediaIntentService(context: Context) = sendServiceAction(context, "theplug.action.pause")
        fun nextMediaIntentService(context: Context) = sendServiceAction(context, "theplug.action.next")
        fun prevMediaIntentService(context: Context) = sendServiceAction(context, "theplug.action.prev")

        fun stopThePlugService(context: Context) {
            // Stops the same service the actions start, since it uses the same intent.
            context.stopService(serviceIntent(context))
        }

        /**
         * Plays list from position in the older service; state says whether it streams, resumes
         * or plays offline files.
         */
        fun playAudio(
            activity: Activity, audioLink: String, position: Int, adapter: String?, songId: Int, itemCount: Int,
            progressBar: ProgressBar?, mediaMax: Int, counter: Int, list: ArrayList<*>?, state: String, view: View?
        ) {
            // The progress bar is shown here but not hidden by this method.
            progressBar?.visibility = View.VISIBLE
            val intent = serviceIntent(activity)
            intent.putExtra(activity.getString(R.string.state_key_value), state)
            intent.putExtra(activity.getString(R.string.adapter), adapter)
            intent.putExtra(activity.getString(R.string.pos), position)
            intent.putExtra(activity.getString(R.string.counter), counter)
            intent.putExtra(activity.getString(R.string.item_count), itemCount)
            // The offline adapter key decides both the extra's name (offlineList or songList) and
            // which table the list is saved to.
            if (adapter == activity.getString(R.string.offline_adapter_key)) {
                intent.putExtra(activity.getString(R.string.offlineList), list)
            } else {
                intent.putExtra(activity.getString(R.string.songList), list)
            }
            AUDIO_LINK = audioLink
            SONG_ID = songId.toString()
            // The list being played is the now-playing queue the older screens show and resume
            @Suppress("UNCHECKED_CAST")
            if (adapter == activity.getString(R.string.offline_adapter_key)) {
                // Unchecked cast: the list must hold Offline items under the offline key and Song
                // items otherwise, or reading it back from the table will fail.
                offlinePlayingDB.insertOfflineJsonArrayAsStringToTable(list as ArrayList<Offline>?)
            } else {
                nowPlayingDB.insertJsonArrayAsStringToTable(list as ArrayList<Song>?)
            }
            // The service receives the list in the intent, and the table keeps it so
            // playPauseClick can resume later.
            activity.startService(intent)
        }

        /**
         * The older lists' play: the song at position of list plays in the older service once a
         * HEAD request finds its file on the server.
         */
        fun playbackFileCheck(
            context: Context, view: View?, link: String, position: Int, adapter: String?, songId: Int, itemCount: Int,
            list: ArrayList<Song>?, mediaMax: Int, counter: Int, progressBar: ProgressBar?, state: String
        ) {
            // This check runs before any network work.
            if (userStopStream == 1) {
                showToastLong(context.getString(R.string.streaming_disabled_account))
                return
            }
            // The context must lead to an Activity; otherwise nothing plays and no message shows.
            val activity = getFindActivity(context) ?: return
            appScope.launch {
                // Playback starts only after the HEAD check returns 200. The launch runs in
                // appScope, so it continues if the calling screen closes.
                if (checkUrlExists(link)) {
                    playAudio(activity, link, position, adapter, songId, itemCount, progressBar, mediaMax, counter, list, state, view)
                } else {
                    showToastShort(context.getString(R.string.track_unavailable_playback))
                }
            }
        }

        /**
         * Resumes what the older player last played, from the now-playing table.
         */
        fun playPauseClick(activity: Activity) {
            // getDBPlaying fills the now-playing strings as a side effect, so it must run before
            // they are read below. With no saved row nothing happens.
            if (!getDBPlaying) return
            // The saved adapter key decides which table the queue is read from.
            val offline = ADAPTER == activity.getString(R.string.offline_adapter_key)
            val list: ArrayList<*>? = if (offline) offlinePlayingDB.getLoadOfflineGSONAudio() else nowPlayingDB.getLoadGSONSong()
            // Saved strings that are missing or not numbers become 0, and a null AUDIO_LINK
            // becomes the text "null".
            playAudio(activity, AUDIO_LINK.toString(), PLAYED_POSITION?.toIntOrNull() ?: 0, ADAPTER, SONG_ID?.toIntOrNull() ?: 0,
                ITEM_COUNT?.toIntOrNull() ?: 0, null, MEDIA_MAX?.toIntOrNull() ?: 0, COUNTER?.toIntOrNull() ?: 0, list,
                activity.getString(R.string.pause_state), null)
        }

        fun appPlayPauseClick(activity: Activity, button: Button?, progressBar: ProgressBar?, state: String, layout: View?) {
            if (!getDBPlaying) {
                showSnack(layout, activity.getString(R.string.nothing_to_play), Color.YELLOW)
                return
            }
            // The pause icon is set before playback is confirmed.
            button?.setBackgroundResource(android.R.drawable.ic_media_pause)
            // Here the caller's state decides which table is read, not the saved adapter.
            val list: ArrayList<*>? = if (state == activity.getString(R.string.offline_state))
                offlinePlayingDB.getLoadOfflineGSONAudio() else nowPlayingDB.getLoadGSONSong()
            playAudio(activity, AUDIO_LINK.toString(), PLAYED_POSITION?.toIntOrNull() ?: 0, ADAPTER, SONG_ID?.toIntOrNull() ?: 0,
                ITEM_COUNT?.toIntOrNull() ?: 0, progressBar, MEDIA_MAX?.toIntOrNull() ?: 0, COUNTER?.toIntOrNull() ?: 0, list,
                activity.getString(R.string.pause_state), layout)
        }

        /**
         * Stops the older service and starts it again on what it was playing.
         */
        fun stopStartService(activity: Activity) {
            stopThePlugService(activity)
            // The restart waits one second on the main handler after the stop request, and then
            // resumes from the now-playing table.
            handler.postDelayed({ playPauseClick(activity) }, 1000)
        }

        /**
         * Fills the now-playing header of the older screens and shows their controller.
         */
        fun nowPlayingList(
            activity: Activity, title: String?, artist: String?, album: String?, imageUrl: String?, imageView: ImageView?,
            length: Int, counter: Int, adapter: String?, albumId: Int, controllerView: View?
        ) {
            // Only the image and the controller's visibility change here; the title, artist, album
            // and times are only logged.
            loadImage(activity, imageUrl, imageView, adapter)
            controllerView?.visibility = View.VISIBLE
            ThePlugLog.d(appTAG, "nowPlayingList: $title - $artist ($album) $counter/$length")
        }
    }
}
