/*
 * Runs the app's music playback as a started and bound service: one MediaPlayer plays either a
 * streamed song list, preferring a local cached copy, or an offline list of device files, and the
 * adapter key chooses which. onStartCommand either loads a new list and position from its extras,
 * or routes a notification action through the MediaSession controller to play, pause, skip or
 * stop. Each start in playMedia copies the track's details into fields, stores them, and refreshes
 * session metadata and the notification. A main-thread handler polls every 100 ms to broadcast
 * progress, play adlib clips and advance, and every 5 s to pre-download the next track.
 */
package com.galralor.theplug.app

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.android.volley.Response
import com.galralor.theplug.R
import com.galralor.theplug.activity.NowPlayingActivity
import com.galralor.theplug.activity.OfflineActivity
import com.galralor.theplug.model.Offline
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugAlarmReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

class ThePlugService : Service(), MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Every bind receives the same MusicBinder instance held in musicBind.
     */
    override fun onBind(intent: Intent?): IBinder {
        return musicBind
    }

    /**
     * The player is kept on unbind, so a started service plays on; onDestroy releases it.
     * Returning false means onRebind is not called for later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return false
    }

    /**
     * Info events such as buffering start or end are not acted on; returning false tells
     * MediaPlayer the event was not consumed.
     */
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return false
    }

    /**
     * Stream counts are reported before the player moves on: a "Song" count always, and a per-user
     * count with type "1" when logged in. Repeat value 1 replays the track. Otherwise the track
     * advances only if playedUpdated was set, which happens once a poll saw more than 80 percent;
     * if not, the player pauses and pausedOnCompletion records why. songTitle must already be set
     * by tagMetaData, or the first line throws.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        countStream(songTitle!!, albumID.toString(), songID.toString(), "Song")
        if (AppController.getPrefs()!!.isLoggedIn) {
            countUserStream(songID.toString(), "1", songTitle!!)
        }
        // seekTo(0) also fires onSeekComplete, which calls playMedia again; playMedia starts the
        // player only when it is not playing, so the second call changes nothing.
        if (AppController.getPrefs()!!.getRepeatValue == 1) { // Repeat one
            mediaPlayer!!.seekTo(0)
            playMedia()
        } else {
            if (playedUpdated) {
                playedUpdated = false
                skipNext()
            } else {
                pauseMedia(true)
                pausedOnCompletion = true
            }
        }
        // Clearing the three marks lets the next track play its adlib clips at 40, 80 and 99
        // percent again.
        if (played40) {
            played40 = false
        }
        if (played80) {
            played80 = false
        }
        if (played99) {
            played99 = false
        }
    }

    /**
     * Queues a StreamCountRequest on the app's request queue and only logs the outcome; nothing is
     * retried. The response is JSON with "success" and "error" fields holding numbers as text; a
     * missing field throws JSONException, which is caught and printed. "error" is looked at only
     * when "success" is not 1, and if neither is 1 nothing is logged. Called with type "Song" from
     * onCompletion and "Album" from updateAlbumCount.
     */
    private fun countStream(name: String, album_id: String, song_id: String, type_name: String) {
        val listener = Response.Listener<String> { response ->
            ThePlugLog.i(SERVICE_TAG, "countStream RESPONSE: $response")
            if ((response != null) && (response.isNotEmpty())) {
                try {
                    val jObj = JSONObject(response)
                    val successStr = jObj.getString("success")
                    val errorStr = jObj.getString("error")
                    if (Integer.parseInt(successStr) == 1) {
                        ThePlugLog.d(SERVICE_TAG, "countStream: Incremented successfully")
                    } else if (Integer.parseInt(errorStr) == 1) {
                        ThePlugLog.d(SERVICE_TAG, "countStream: Error processing stream count")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(SERVICE_TAG, "countStream: Error inserting stream count")
        }
        val stringRequest = StreamCountRequest(name, album_id, song_id, type_name, listener, errorListener)
        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * The per-user counterpart of countStream, with the same response handling. Callers pass
     * type_id "1" with a song id from onCompletion and "2" with an album id from updateAlbumCount,
     * and both call it only while the user is logged in.
     */
    private fun countUserStream(item_id: String, type_id: String, name: String) {
        val listener = Response.Listener<String> { response ->
            ThePlugLog.i(SERVICE_TAG, "countUserStream RESPONSE: $response")
            if ((response != null) && (response.isNotEmpty())) {
                try {
                    val jObj = JSONObject(response)
                    val successStr = jObj.getString("success")
                    val errorStr = jObj.getString("error")
                    if (Integer.parseInt(successStr) == 1) {
                        ThePlugLog.d(SERVICE_TAG, "countUserStream: Incremented successfully")
                    } else if (Integer.parseInt(errorStr) == 1) {
                        ThePlugLog.d(SERVICE_TAG, "countUserStream: Error processing user stream count")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(SERVICE_TAG, "countUserStream: Error inserting user stream count")
        }
        val stringRequest = UserStreamCountRequest(item_id, type_id, name, listener, errorListener)
        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Code 1 is sent first in every case, the same value sent after preparation and on pause,
     * while code 0 is sent when a load begins. The when branches on the what code, so any other
     * code gets only that broadcast.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        sendBufferingBroadcast(1, adapter)
        when (what) {
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                AppController.showToastShort(this, "MEDIA ERROR UNKNOWN $extra")
                abandonAudioFocus()
                // On the last song there is nothing to skip to, so the service stops itself and
                // onDestroy tears everything down.
                if (!lastSong) skipNext() else this.stopSelf()
            }
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                AppController.showToastShort(this, "MEDIA ERROR SERVER DIED $extra")
                // stopMedia releases and nulls the player only while focus is held and audio is
                // active; otherwise the player stays as it is and only focus is given up.
                stopMedia()
                abandonAudioFocus()
            }
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ->
                AppController.showToastShort(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK $extra")
        }
        // Unknown errors and server death are handled above, so true keeps onCompletion from
        // running. For other errors false makes MediaPlayer call onCompletion afterwards, so
        // stream counting, repeat and advance also run.
        return what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
    }

    /**
     * Playback resumes after any seek: the resume path in onStartCommand seeks a prepared but idle
     * player to the saved counter, and this starts it.
     */
    override fun onSeekComplete(mp: MediaPlayer?) {
        if (!mediaPlayer!!.isPlaying) playMedia()
    }

    /**
     * Reached only after prepareAsync in playSong; the synchronous prepare paths call playMedia
     * themselves. playMedia already builds the notification when it starts the player, and the
     * build here follows the buffering code 1 broadcast.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        playMedia()
        sendBufferingBroadcast(1, adapter)
        buildNotification()
    }

    /**
     * percent runs from 0 to 100 for how much of a stream is buffered; it is carried in progress
     * broadcasts and in the stored state.
     */
    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        bufferingLevel = percent
    }

    /**
     * One shared bufferIntent is reused, so each call overwrites both extras before sending; the
     * adapter rides along so receivers can tell offline playback from streamed.
     */
    private fun sendBufferingBroadcast(code: Int, adapter: String?) {
        ThePlugLog.v(SERVICE_TAG, "sendBufferingBroadcast: CODE: $code")
        bufferIntent.putExtra(getString(R.string.buffering_intent), code)
        bufferIntent.putExtra(getString(R.string.adapter), adapter)
        this.sendBroadcast(bufferIntent)
    }
    /**
     * Recreated by initMediaSession on every start command and released in onDestroy.
     */
    var mSession: MediaSession? = null
    private lateinit var bufferIntent: Intent
    lateinit var context: Context
    private lateinit var audioManager: AudioManager
    /**
     * Index into songList or offlineList, whichever the adapter selects; skipNext and skipPrev
     * wrap it at both ends.
     */
    private var pPosition: Int = 0
    /**
     * Created only by initMediaPlayer in onCreate; stopMedia and onDestroy set it to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var mediaPosition: Int = 0
    private var mediaMax: Int = 0
    private lateinit var seekIntent: Intent
    /**
     * When it equals the pause_state string, onStartCommand resumes the track at the passed
     * counter instead of starting it fresh.
     */
    private var state: String? = null
    private var songURL: String? = null
    private var songTitle: String? = null
    private var songID: Int = 0
    /**
     * The offline_adapter_key value selects offlineList and local files; any other value selects
     * songList and streaming or cached copies.
     */
    private var adapter: String? = null
    private var itemCount: Int = 0
    private var songList: ArrayList<Song>? = null
    private var offlineList: ArrayList<Offline>? = null
    private var bufferingLevel: Int = 0
    /**
     * Each mark lets its adlib point fire once per track; onCompletion and updateSeekPos clear all
     * three.
     */
    private var played40: Boolean = false
    private var played80: Boolean = false
    private var played99: Boolean = false
    /**
     * Set when the muted last song is paused; skipPrevNext does nothing while it is true.
     */
    private var ended: Boolean = false
    private lateinit var playIntent: Intent
    private lateinit var pauseIntent: Intent
    /**
     * Gate for playMedia, pauseMedia and stopMedia: set by requestAudioFocus on a granted request
     * and cleared by abandonAudioFocus.
     */
    private var mAudioFocusGranted: Boolean = false
    private lateinit var mController: MediaController
    private var mOnAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    private var mRemoteControlClientReceiverComponent: ComponentName? = null
    private lateinit var previousIntent: Intent
    private lateinit var forwardIntent: Intent
    private lateinit var shuffleIntent: Intent
    private lateinit var repeatIntent: Intent
    lateinit var baseSongsUrl: String
    lateinit var baseAlbumImageUrl: String
    private lateinit var stopIntent: Intent
    /**
     * True after a pause made with pausedFlag true, false again once playMedia starts the player;
     * regaining focus resumes playback only while it is false.
     */
    private var pausedState: Boolean = false
    private var random: Random? = null
    private lateinit var repeatAllIntent: Intent
    private lateinit var clearRepeatIntent: Intent
    private lateinit var repeatBroadcastIntent: Intent
    /**
     * Set by skipNext when it wraps past the end without repeat-all (repeat value 2); playMedia
     * then starts the track muted and pauses it a second later.
     */
    private var lastSong: Boolean = false
    private lateinit var mTarget: Target
    private var artistName: String? = null
    private var albumName: String? = null
    private var albumImageUrl: String? = null
    private var albumFile: String? = null
    private var albumID: Int = 0
    private var albumYear: String? = null
    private var albumGenre: String? = null
    private var albumLength: Int = 0
    private var albumNdisc: Int = 0
    private var playlistName: String? = null
    private var songLength: Int = 0
    private var artistID: Int = 0
    private var trackNum: Int = 0
    private var trackFile: String? = null
    private var albumImage: String? = null
    /**
     * Set when the network drops; showNetworkMessage clears it on reconnect if playback had paused
     * at completion and no audio is active.
     */
    private var hasRan: Boolean = false
    private var shuffleTracks: Boolean = false
    /**
     * 1 selects the custom RemoteViews notification; any other value selects the MediaStyle one.
     */
    private var settingsRemoteView: Int = 0
    /**
     * 1 enables pre-downloading the next streamed track into the cache folder.
     */
    private var settingsTrackCaching: Int = 1
    /**
     * 0 lets adlib clips play; any other value turns them off.
     */
    private var settingsDisableAdlib: Int = 0
    /**
     * A value matching one of the four val_ strings picks that clip; anything else picks one of
     * the four at random.
     */
    private var settingsAdlib: String = "0"
    private var adlibPlayer: MediaPlayer? = null
    private var pausedOnCompletion: Boolean = false
    private var receiverDownloadCompleteIsRegistered: Boolean = false
    private var serviceDownloadManager: DownloadManager? = null
    /**
     * True means no pre-download is in flight. sendDownloadHandler starts one only when it is true
     * and sets it false; a successful download, skipNext, a file over 60 MB or a space check sets
     * it back.
     */
    private var cacheDownloaded: Boolean = true
    private var adlibPlaying: Boolean = false
    /**
     * Created on the thread that constructs the service, the main thread, so every posted runnable
     * runs there alongside the player callbacks.
     */
    private val handler = Handler()
    /**
     * 0 after the headset is unplugged, 1 after it is plugged in; while 0, every headset broadcast
     * pauses playback.
     */
    private var headsetSwitch = 1
    /**
     * Set by logMediaPosition past 80 percent and cleared by playMedia; onCompletion advances only
     * when it is set.
     */
    private var playedUpdated: Boolean = false
    private var connectivityReceiver: ConnectivityReceiver? = null
    /**
     * Download ids this service enqueued; a failed download is removed from DownloadManager only
     * if its id is here.
     */
    private val cacheDownloadIds = HashSet<Long>()

    /**
     * The order matters: context is set first because later steps read it, and the player exists
     * before the session and receivers that can drive it. The focus listener is built before
     * anything requests focus, since requestAudioFocus on Android O and later dereferences it.
     * When the settings table has rows, all four keys must be present and the first three numeric,
     * or parsing throws.
     */
    override fun onCreate() {
        context = applicationContext
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mRemoteControlClientReceiverComponent = ComponentName(context.packageName, MediaButtonReceiver::class.java.name)
        // register the receiver
        registerReceiver(headsetReciever, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        initMediaPlayer()
        // initNoisyReceiver and registerBecomingNoisyReceiver both listen for
        // ACTION_AUDIO_BECOMING_NOISY, one pausing with pausedFlag false and one with true;
        // whichever runs first pauses, and the other finds the player not playing.
        initNoisyReceiver()
        try { initMediaSession() } catch (e: Exception) { e.printStackTrace() }
        // GAIN resumes at full volume only if the user had not paused; LOSS stops and releases the
        // player; LOSS_TRANSIENT pauses without setting pausedState, so a later GAIN resumes;
        // CAN_DUCK drops the volume to 0.1 until GAIN restores 1.0. The two transient gain cases
        // only log.
        mOnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                    ThePlugLog.i(SERVICE_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK")}
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    ThePlugLog.i(SERVICE_TAG, "AUDIOFOCUS_GAIN_TRANSIENT")}
                AudioManager.AUDIOFOCUS_GAIN -> {
                    ThePlugLog.i(SERVICE_TAG, "AUDIOFOCUS_GAIN")
                    if (mediaPlayer != null && !pausedState) {
                        playMedia()
                        mediaPlayer!!.setVolume(1.0f, 1.0f)
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    ThePlugLog.e(SERVICE_TAG, "AUDIOFOCUS_LOSS")
                    stopMedia()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    ThePlugLog.e(SERVICE_TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
                    pauseMedia(false)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    ThePlugLog.e(SERVICE_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    mediaPlayer!!.setVolume(0.1f, 0.1f)
                }
                AudioManager.AUDIOFOCUS_REQUEST_FAILED ->
                    ThePlugLog.e(SERVICE_TAG, "AUDIOFOCUS_REQUEST_FAILED")
            }
        }
        registerBecomingNoisyReceiver()
        registerReceivers()
        //Retrieve all settings
        if (AppController.getSettings_db()!!.getGetSettings().isNotEmpty()) {
            val settings = AppController.getSettings_db()!!.getGetSettings()
            settingsRemoteView = Integer.parseInt(settings["key_remote_view_notification"]!!)
            settingsTrackCaching = Integer.parseInt(settings["key_enable_track_caching"]!!)
            settingsDisableAdlib = Integer.parseInt(settings["key_disable_adlib"]!!)
            settingsAdlib = settings["key_adlib"]!!
        }
        // Store base songs and album image urls
        baseSongsUrl = AppController.getPrefs()!!.getString(getString(R.string.base_songs_url))
        baseAlbumImageUrl = AppController.getPrefs()!!.getString(getString(R.string.base_album_image_url))
        // Each broadcast Intent is created once and reused, so extras put on it stay from one send
        // to the next.
        bufferIntent = Intent(SERVICE_BROADCAST_BUFFER)
        seekIntent = Intent("theplug.seekprogress")
        pauseIntent = Intent("theplug.action.pause")
        playIntent = Intent("theplug.action.play")
        previousIntent = Intent("theplug.action.prev")
        forwardIntent = Intent("theplug.action.next")
        shuffleIntent = Intent("theplug.action.shuffle")
        repeatBroadcastIntent = Intent("theplug.repeatbroadcastaction")
        repeatIntent = Intent("theplug.action.repeat")
        repeatAllIntent = Intent("theplug.action.repeatall")
        clearRepeatIntent = Intent("theplug.action.clearrepeat")
        stopIntent = Intent("theplug.action.stopforeground")
        random = Random()
        serviceDownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        //Initialize BroadcastReceiver
        if (!receiverDownloadCompleteIsRegistered) {
            registerReceiver(receiverDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            receiverDownloadCompleteIsRegistered = true
        }
    }

    /**
     * Every start re-reads the user details, settings and base URLs. A start with no action
     * carries a play request in its extras; a start with an action, from a notification button,
     * skips that block and goes to handleIntent. START_STICKY asks the system to recreate the
     * service after it is killed, redelivering a null intent, which then only logs and re-creates
     * the session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var user: HashMap<String, String>
        var settings: HashMap<String, String>
        registerReceivers()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mRemoteControlClientReceiverComponent = ComponentName(context.packageName, MediaButtonReceiver::class.java.name)
        if (AppController.getUser_db()!!.getGetUserDetails().isNotEmpty()) {
            user = AppController.getUser_db()!!.getGetUserDetails()
            // The user globals are filled in only for a logged-in user; otherwise they keep
            // whatever values they had.
            if (AppController.getPrefs()!!.isLoggedIn) {
                AppController.USERNAME = user[getString(R.string.username)].toString()
                AppController.USER_EMAIL = user[getString(R.string.email)].toString()
                AppController.USER_ID = user[getString(R.string.unique_id)].toString()
                AppController.AD_FREE = user[getString(R.string.adfree)].toString()
            }
        }
        if (AppController.getSettings_db()!!.getGetSettings().isNotEmpty()) {
            settings = AppController.getSettings_db()!!.getGetSettings()
            settingsRemoteView = Integer.parseInt(settings["key_remote_view_notification"]!!)
            settingsTrackCaching = Integer.parseInt(settings["key_enable_track_caching"]!!)
            settingsDisableAdlib = Integer.parseInt(settings["key_disable_adlib"]!!)
            settingsAdlib = settings["key_adlib"]!!
        }
        baseSongsUrl = AppController.getPrefs()!!.getString(getString(R.string.base_songs_url))
        baseAlbumImageUrl = AppController.getPrefs()!!.getString(getString(R.string.base_album_image_url))
        // Play requests from the app arrive without an action, so a null action is the normal path
        // here, not only a restart.
        if (intent == null || intent.action == null) {
            ThePlugLog.e(SERVICE_TAG, (if (intent==null) "intent" else "action") + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags))
            if (intent != null) {
                val extras = intent.extras
                if (extras != null) {
                    // A missing string extra becomes the text "null" through toString, not null,
                    // so adapter compares unequal to the offline key.
                    state = extras.getString(getString(R.string.state_key_value)).toString()
                    adapter = extras.getString(getString(R.string.adapter)).toString()
                    pPosition = extras.getInt(getString(R.string.pos), 0)
                    // counter is the playback position in milliseconds to resume from when state
                    // is the pause state.
                    val counter = extras.getInt(getString(R.string.counter), 0)
                    itemCount = extras.getInt(getString(R.string.item_count), 0)
                    AppController.seenSnack = false
                    sendBufferingBroadcast(0, adapter)
                    val songListIntent = extras.getSerializable(getString(R.string.songList))
                    if (songListIntent != null) {
                        // The song list is replaced as a whole; every match of
                        // AppController.urlSpace in base URL plus filename is replaced by %20 to
                        // form songURL.
                        songList = songListIntent as ArrayList<Song>
                        songURL = AppController.urlSpace.replace(baseSongsUrl + songList!![pPosition].filename, "%20")
                    }
                    val offlineListIntent = extras.getSerializable(getString(R.string.offlineList))
                    if (offlineListIntent != null) {
                        // An offline list is taken only together with the offline adapter key; its
                        // data field is the local file path played directly.
                        if (adapter == getString(R.string.offline_adapter_key)) {
                            offlineList = offlineListIntent as ArrayList<Offline>
                            songURL = offlineList!![pPosition].data
                        }
                    }
                    // Resume path: the player is reset, prepared synchronously and sought to
                    // counter; onSeekComplete and the playMedia call here both try to start it,
                    // and whichever comes second finds it playing. An IOException is only logged,
                    // leaving the player idle.
                    if (state == getString(R.string.pause_state)) {
                        try {
                            requestAudioFocus()

                            mediaPlayer!!.reset()
                            mediaPlayer!!.setDataSource(songURL)
                            mediaPlayer!!.prepare()
                            mediaPlayer!!.seekTo(counter)
                            playMedia()

                        } catch (e: IOException) {
                            ThePlugLog.v(SERVICE_TAG, "Media Data Source Error: " + e.message)
                        }

                    } else {
                        // A fresh start plays an offline file directly, while a streamed track
                        // goes through playCached, which prefers a cached copy.
                        if (adapter == getString(R.string.offline_adapter_key)) {
                            playOffline(songURL)
                        } else {
                            playCached()
                        }
                    }
                    // Restarts both pollers, so progress broadcasts and pre-download checks begin
                    // one second after a new play request.
                    setupHandler()
                }
            }
        }
        initNoisyReceiver()
        // handleIntent drives the MediaController that initMediaSession has just built; if
        // building the session throws, the action in the intent is skipped.
        try { initMediaSession(); handleIntent(intent) }
        catch (e: Exception) { e.printStackTrace() }
        return Service.START_STICKY
    }

    /**
     * Copies the current list entry into the fields that broadcasts, the notification and stored
     * state read, then stores them. The offline list wins when the offline adapter is active and
     * the list is not empty; its file path doubles as albumImageUrl because art is read from the
     * file. If songList is empty the fields keep their earlier values, but storeState still runs.
     * Called from playMedia on every start.
     */
    private fun tagMetaData() {
        if (adapter == getString(R.string.offline_adapter_key) && offlineList!!.isNotEmpty()) {
            songURL = offlineList!![pPosition].data
            songID = offlineList!![pPosition].id
            songTitle = offlineList!![pPosition].title
            songLength = offlineList!![pPosition].duration
            albumName = offlineList!![pPosition].album
            artistName = offlineList!![pPosition].artist
            albumImageUrl = offlineList!![pPosition].data
            storeState()
            return
        }
        if (songList!!.isNotEmpty()) {
            songURL = AppController.urlSpace.replace(baseSongsUrl + songList!![pPosition].filename, "%20")
            songID = songList!![pPosition].id
            songTitle = songList!![pPosition].name
            songLength = songList!![pPosition].length
            albumName = songList!![pPosition].album_name
            artistID = songList!![pPosition].artist_id
            artistName = songList!![pPosition].artist_name!!
            albumFile = songList!![pPosition].album_file
            albumID = songList!![pPosition].album_id
            albumLength = songList!![pPosition].album_length
            albumYear = songList!![pPosition].year
            albumGenre = songList!![pPosition].genre_name
            albumNdisc = songList!![pPosition].ndisc
            playlistName = songList!![pPosition].playlist_name
            trackNum = songList!![pPosition].num
            trackFile = songList!![pPosition].filename
            albumImage = songList!![pPosition].album_image
            albumImageUrl = AppController.urlSpace.replace(baseAlbumImageUrl + songList!![pPosition].album_image, "%20")
        }
        storeState()
    }

    /**
     * Tears down in order: player and adlib player, notification, session, then all receivers
     * registered in onCreate, then both pollers, and a final buffering code 1 so listeners leave
     * the buffering state.
     */
    override fun onDestroy() {
        if (mediaPlayer != null) {
            stopMedia()
            // stopMedia releases only while audio is active; a paused player is released here.
            mediaPlayer?.release()
            mediaPlayer = null
        }
        if (adlibPlayer != null) {
            adlibPlayer!!.stop()
            adlibPlayer!!.release()
            adlibPlayer = null
        }
        cancelNotification()
        mSession?.release()
        mSession = null
        // All three receivers were registered in onCreate, so each unregister here has a matching
        // registration.
        unregisterReceiver(becomingNoisyReceiver)
        unregisterReceiver(headsetReciever)
        unregisterReceiver(mNoisyReceiver)
        unregisterReceivers()
        handler.removeCallbacks(sendUpdatesToUI)
        handler.removeCallbacks(sendDownloadHandler)
        sendBufferingBroadcast(1, adapter)
        if (receiverDownloadCompleteIsRegistered) {
            try {
                unregisterReceiver(receiverDownloadComplete)
                receiverDownloadCompleteIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * pos is 0 when pPosition is the last index and pPosition itself otherwise: with five songs,
     * pPosition 4 gives 0 and pPosition 2 gives 2. Only streamed lists are played here, and not
     * once ended is set.
     */
    private fun skipPrevNext() {
        val position = pPosition + 1
        val pos = if (position >= songList!!.size) 0 else position - 1

        if (adapter != getString(R.string.offline_adapter_key)) {
            if (!ended && songList!!.isNotEmpty()) {
                val url = AppController.urlSpace.replace(baseSongsUrl + songList!![pos].filename, "%20")
                playSong(url)
            }
        }
    }

    /**
     * Streams asynchronously: the player is reset, given the URL and prepared with prepareAsync,
     * and onPrepared then starts it. Without audio focus, or with a null path, nothing happens. An
     * IOException from setDataSource skips to the next track unless this is the last song.
     */
    private fun playSong(songPath: String?) {
        try {
            requestAudioFocus()
            if (mAudioFocusGranted) {
                if (songPath != null) {
                    sendBufferingBroadcast(0, adapter)
                    if (mediaPlayer != null) {
                        mediaPlayer!!.reset()
                    }
                    mediaPlayer!!.setDataSource(songPath)
                    mediaPlayer!!.prepareAsync()
                }
            }
        } catch (e: IOException) {
            ThePlugLog.v(SERVICE_TAG, "playSong Error: " + e.message)
            if (!lastSong) skipNext()
        }

    }

    /**
     * Plays a local file synchronously: prepare blocks until the file is ready and playMedia
     * starts it at once. The storage permission check comes first; without it only a toast is
     * shown. With no player object nothing happens.
     */
    private fun playOffline(songPath: String?) {
        if (AppController.getCheckWriteExternalPermission()) {
            try {
                requestAudioFocus()
                if (mAudioFocusGranted) {
                    if (songPath != null) {
                        sendBufferingBroadcast(0, adapter)
                        if (mediaPlayer != null) {
                            mediaPlayer!!.reset()
                            mediaPlayer!!.setDataSource(songPath)
                            mediaPlayer!!.prepare()
                            playMedia()
                        }
                    }
                }
            } catch (e: IOException) {
                ThePlugLog.v(SERVICE_TAG, "playOffline Error: " + e.message)
            }

        } else {
            AppController.showToastLong(context, getString(R.string.storage_permission))
        }
    }

    /**
     * The cache file is the absolute cache folder plus "/<id>.mp3", so track id 42 maps to
     * ".../42.mp3". A cached copy is used when the storage permission is held and AppController
     * reports the file; otherwise the URL is streamed, or, with no network, playback pauses. The
     * FileInputStream can be closed right after setDataSource because MediaPlayer keeps its own
     * descriptor.
     */
    private fun playCached() {
        val connectedTracks = songList!![pPosition].id.toString()
        val cachePath = AppController.getAbsoluteDir(context, AppController.baseFolderLocation + AppController.stringCacheFolder) + stringChildName(connectedTracks)
        val mCacheFile = File(cachePath)
        if (AppController.getCheckWriteExternalPermission() && AppController.cacheFileExists(connectedTracks.toInt())) {
            try {
                requestAudioFocus()
                if (mAudioFocusGranted) {
                    mediaPlayer?.reset()
                    val fs = FileInputStream(mCacheFile)
                    try {
                        mediaPlayer!!.setDataSource(fs.fd)
                    } finally {
                        fs.close()
                    }
                    mediaPlayer!!.prepare()
                    playMedia()
                    ThePlugLog.i(SERVICE_TAG, "playCached: FILE PATH: $cachePath")
                }

            } catch (e: IOException) {
                // An unreadable cached copy is deleted before streaming, so the next play does not
                // try it again.
                ThePlugLog.wtf(SERVICE_TAG, "playCached: " + e.message)
                AppController.deleteAudio(mCacheFile)
                playSong(songURL)
            }

        } else {
            if (AppController.isNetworkConnected()) {
                playSong(songURL)
            } else {
                pauseMedia(true)
            }
        }
    }

    /**
     * More than 5000 ms into the track, this restarts it instead of going back. Otherwise the
     * index steps back with wrap: in a three-item offline list, pPosition 0 becomes -1 and then 2.
     * The new index is saved to prefs for the active list type.
     */
    fun skipPrev() {
        val mediaPlayer = mediaPlayer
        if (mediaPlayer != null && mediaPlayer.currentPosition > 5000) {
            mediaPlayer.seekTo(0)
            return
        }
        pPosition--

        if (adapter == getString(R.string.offline_adapter_key)) {
            if (pPosition < 0) pPosition = offlineList!!.size - 1
            songURL = offlineList!![pPosition].data
            playOffline(songURL)
            AppController.getPrefs()!!.storeOfflineIndex(pPosition)

        } else {
            if (pPosition < 0) pPosition = songList!!.size - 1

            songURL = AppController.urlSpace.replace(baseSongsUrl + songList!![pPosition].filename, "%20")
            playCached()
            AppController.getPrefs()!!.storeAudioIndex(pPosition)
        }
    }

    /**
     * cacheDownloaded is set true so the download poller may fetch the track after the new one.
     * Passing the end wraps to 0 and, unless repeat value 2 is set, marks lastSong, which makes
     * playMedia play it muted and pause it. With four songs, pPosition 3 becomes 4, then 0. A
     * wrapping streamed list also checks for an album count.
     */
    fun skipNext() {
        cacheDownloaded = true
        AppController.getPrefs()!!.addPlayCount()

        if (adapter == getString(R.string.offline_adapter_key)) {
            pPosition++
            if (pPosition >= offlineList!!.size) {
                pPosition = 0
                songURL = offlineList!![pPosition].data
                if (AppController.getPrefs()!!.getRepeatValue != 2) lastSong = true

            } else {
                lastSong = false
                songURL = offlineList!![pPosition].data
            }
            playOffline(songURL)
            AppController.getPrefs()!!.storeOfflineIndex(pPosition)

        } else {
            pPosition++
            if (pPosition >= songList!!.size) {
                pPosition = 0
                if (AppController.getPrefs()!!.getRepeatValue != 2) {
                    lastSong = true
                }
                // Called before playCached, so albumName, albumID and songID still hold the track
                // that just finished, because tagMetaData refreshes them only when the next track
                // starts.
                updateAlbumCount(songList!!)
            } else {
                lastSong = false
            }
            songURL = AppController.urlSpace.replace(baseSongsUrl + songList!![pPosition].filename, "%20")
            playCached()
            AppController.getPrefs()!!.storeAudioIndex(pPosition)
        }
    }

    /**
     * Removing before posting keeps exactly one pending instance of each runnable, however many
     * times this runs.
     */
    private fun setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI)
        handler.postDelayed(sendUpdatesToUI, 1000) // 1 second
        handler.removeCallbacks(sendDownloadHandler)
        handler.postDelayed(sendDownloadHandler, 1000) // 1 second
    }

    /**
     * Runs every 5 s after a first 1 s delay until onDestroy removes it. percent is floor-like
     * whole percent after rounding to two decimals: 90000 of 200000 ms gives 4500, then 45; 123456
     * of 300000 gives 4115, then 41. At 40 percent or more, with a connection and no download in
     * flight, it fetches the track after pPosition.
     */
    private val sendDownloadHandler = object : Runnable {
        override fun run() {
            if (adapter != getString(R.string.offline_adapter_key) && !lastSong && mediaPlayer!!.isPlaying) {
                val current = mediaPlayer!!.currentPosition
                val total = mediaPlayer!!.duration
                val percent = (current.toDouble() / total * 100 * 100).roundToInt() / 100

                if ((AppController.isNetworkConnected() && percent >= 40) && cacheDownloaded) {
                    cacheDownloaded = false
                    downloadNext(pPosition)
                }
            }
            handler.postDelayed(this, 5000)
        }

    }

    /**
     * Counts an album stream when any song in the stored now-playing list shares an album name
     * with the list that just wrapped and the play count is above 4 or at least the stored song
     * count. With three stored songs, a play count of 3 qualifies. Nothing happens if the database
     * holds no songs.
     */
    private fun updateAlbumCount(songArrayList: List<Song>) {
        val songs = AppController.nowPlayingDB!!.getLoadGSONSong()
        if (songs != null) {
            var multiAlbum = 0
            for (i in songs.indices) {
                for (s in songArrayList) {
                    if (songs[i].album_name == s.album_name) {
                        multiAlbum = 1
                    }
                }
            }
            if (multiAlbum != 0 && (AppController.getPrefs()!!.getPlayCount > 4 || AppController.getPrefs()!!.getPlayCount >= songs.size)) {
                countStream(albumName!!, albumID.toString(), songID.toString(), "Album")
                if (AppController.getPrefs()!!.isLoggedIn) {
                    countUserStream(albumID.toString(), "2", albumName!!)
                }
            }
        }
    }

    /**
     * Requests focus on every call; a held focus is not requested again. The start happens only
     * when the player is idle, so repeated calls do not restart it. Each start clears the pause
     * flags, broadcasts play, cancels the idle alarm, and refreshes fields, stored state, session
     * metadata and the notification.
     */
    private fun playMedia() {
        requestAudioFocus()
        if (mediaPlayer != null && mAudioFocusGranted) {
            if (!mediaPlayer!!.isPlaying) {
                mediaPlayer!!.start()
                pausedState = false
                playedUpdated = false
                pausedOnCompletion = false
                playIntent.putExtra("theplug.action.play", "theplug.action.play")
                this@ThePlugService.sendBroadcast(playIntent)
                cancelAlarm()
                // on the last song, mute and pause after a second
                if (lastSong) {
                    mediaPlayer!!.setVolume(0.0f, 0.0f)
                    // After one muted second, ended blocks skipPrevNext and lastSong is cleared so
                    // the next manual play starts at full volume; the pause sets pausedState, so
                    // regaining focus does not resume.
                    handler.postDelayed(Runnable {
                        ended = true
                        lastSong = false
                        pauseMedia(true)
                    }, 1000)
                } else {
                    mediaPlayer!!.setVolume(1f, 1f)
                }
                tagMetaData()
                updateMetaData()
                buildNotification()
            }
        }
    }

    /**
     * Acts only while playing with focus held. storeState runs before pause so the stored position
     * is the one at the moment of pausing. pausedFlag true marks a user or completion pause, which
     * focus regain will not undo. Each pause arms the one-hour alarm, which playMedia cancels.
     */
    private fun pauseMedia(pausedFlag: Boolean) {
        if (mediaPlayer != null && mAudioFocusGranted) {
            if (mediaPlayer!!.isPlaying) {
                pauseIntent.putExtra("theplug.action.pause", "theplug.action.pause")
                this@ThePlugService.sendBroadcast(pauseIntent)
                storeState()
                mediaPlayer!!.pause()
                sendBufferingBroadcast(1, adapter)
                buildNotification()
                if (pausedFlag) {
                    pausedState = true
                }
                scheduleAlarm()
            }
        }
    }

    /**
     * isMusicActive reports audio from any app, so the player is stopped, released and set to null
     * only when some audio is playing; a paused player is left for onDestroy.
     */
    private fun stopMedia() {
        if (mediaPlayer != null && mAudioFocusGranted) {
            if (audioManager.isMusicActive) {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
                mediaPlayer = null
                sendBufferingBroadcast(1, adapter)
                abandonAudioFocus()
            }
        }
    }

    // WIRED HEADPHONES
    private val headsetReciever = object : BroadcastReceiver() {
        private var headsetConnected = false

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("state")) {
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false
                    headsetSwitch = 0
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true
                    headsetSwitch = 1
                }
            }
            if (headsetSwitch == 0) {
                headsetDisconnected()
            }
        }
    }

    /**
     * Pauses with pausedFlag true, so focus regain does not restart playback through unplugged
     * speakers.
     */
    private fun headsetDisconnected() {
        if (mediaPlayer != null) {
            // PAUSE MUSIC
            if (mediaPlayer!!.isPlaying) {
                pauseMedia(true)
            }
        }

    }

    // BLUETOOTH HEADPHONES / WIRED HEADSET
    private val mNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                pauseMedia(false)
            }
        }
    }

    private fun initNoisyReceiver() {
        //Handles headphones coming unplugged
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(mNoisyReceiver, filter)

    }

    /**
     * The partial wake lock keeps the CPU running while the player plays with the screen off. The
     * service is every listener of the main player; the adlib player created here is replaced by
     * playAdlib before any clip plays.
     */
    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer()
        adlibPlayer = MediaPlayer()
        mediaPlayer!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer!!.setAudioAttributes(attributes)
        mediaPlayer!!.setVolume(1.0f, 1.0f)
        mediaPlayer!!.setOnSeekCompleteListener(this)
        mediaPlayer!!.setOnCompletionListener(this)
        mediaPlayer!!.setOnErrorListener(this)
        mediaPlayer!!.setOnPreparedListener(this)
        mediaPlayer!!.setOnBufferingUpdateListener(this)
        mediaPlayer!!.setOnInfoListener(this)
        mediaPlayer!!.reset()
        adlibPlayer?.reset()
    }

    /**
     * Reposts itself every 100 ms for the life of the handler; logMediaPosition does the work only
     * while the player is playing.
     */
    private val sendUpdatesToUI = object : Runnable {
        override fun run() {
            logMediaPosition()
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Sends the whole current track as extras on seekIntent, the same data buildNotification puts
     * on its activity intent. Adlibs fire only for tracks longer than 59458 ms and only on a poll
     * whose percent is exactly 40, 80 or 99; a 60000 ms track spends about 600 ms, six polls, in
     * each percent, and the played marks limit each point to one clip.
     */
    private fun logMediaPosition() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPosition = mediaPlayer!!.currentPosition
                mediaMax = mediaPlayer!!.duration
                val bundle = Bundle()
                bundle.putInt(getString(R.string.buffering_level), bufferingLevel)
                bundle.putInt(getString(R.string.counter), mediaPosition)
                bundle.putInt(getString(R.string.mediamax), mediaMax)
                bundle.putString(getString(R.string.name), songTitle)
                bundle.putInt(getString(R.string.song_length), songLength)
                bundle.putString(getString(R.string.artist_name), artistName)
                bundle.putString(getString(R.string.album_name), albumName)
                bundle.putString(getString(R.string.image_url), albumImageUrl)
                bundle.putString(getString(R.string.album_file), albumFile)
                bundle.putInt(getString(R.string.id), albumID)
                bundle.putString(getString(R.string.year), albumYear)
                bundle.putString(getString(R.string.genre_name), albumGenre)
                bundle.putInt(getString(R.string.album_length), albumLength)
                bundle.putInt(getString(R.string.ndisc), albumNdisc)
                bundle.putInt(getString(R.string.song_id), songID)
                bundle.putString(getString(R.string.playlist_name), playlistName)
                bundle.putString(getString(R.string.adapter), adapter)
                bundle.putInt(getString(R.string.item_count), itemCount)
                bundle.putString(getString(R.string.audioLink), songURL)
                bundle.putInt(getString(R.string.pos), pPosition)
                bundle.putInt(getString(R.string.artist_id), artistID)
                bundle.putInt(getString(R.string.num), trackNum)
                bundle.putString(getString(R.string.filename), trackFile)
                bundle.putString(getString(R.string.album_image), albumImage)


                seekIntent.putExtras(bundle)
                this@ThePlugService.sendBroadcast(seekIntent)
                val current = mediaPlayer!!.currentPosition
                val total = mediaPlayer!!.duration
                val percent = (current.toDouble() / total * 100 * 100).roundToInt() / 100
                if (mediaMax > 59458) {
                    if (!played40 && percent == 40) {
                        playAdlib()
                        played40 = true
                        storeState()
                    } else if (!played80 && percent == 80) {
                        playAdlib()
                        played80 = true
                        storeState()
                    } else if (!played99 && percent == 99) {
                        playAdlib()
                        played99 = true
                    }
                }
                if (percent > 80) {
                    playedUpdated = true
                }
                // pos and millis are whole seconds of position and duration, compared with
                // songLength in seconds. With songLength 200 and a 215000 ms file, millis is 215
                // and the skip fires when pos reaches 200. When songLength equals millis, the
                // second branch needs pos to be songLength plus one.
                val pos = TimeUnit.MILLISECONDS.toSeconds(mediaPosition.toLong()).toInt()
                val millis = TimeUnit.MILLISECONDS.toSeconds(mediaMax.toLong()).toInt()
                // Skip ahead once playback reaches the track's listed length
                if (songLength != millis) {
                    if (songLength == pos) {
                        skipNext()
                    }
                } else if (songLength != millis - 2 && songLength == pos - 1) {
                    skipNext()
                }
            }
        }
    }

    private val seekBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            updateSeekPos(intent)
        }
    }

    /**
     * seekpos is in milliseconds and is ignored while paused. Both pollers stop during the seek
     * and restart after 1 s, and the adlib marks are cleared so their points can fire again after
     * the jump.
     */
    private fun updateSeekPos(intent: Intent) {
        val seekPos = intent.getIntExtra(getString(R.string.seekpos), 0)
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                handler.removeCallbacks(sendUpdatesToUI)
                handler.removeCallbacks(sendDownloadHandler)
                mediaPlayer!!.seekTo(seekPos)
                setupHandler()
                if (played40)
                    played40 = false
                if (played80)
                    played80 = false
                if (played99)
                    played99 = false
            }
        }
    }

    /**
     * Replaces the single now-playing database row and mirrors the same values into
     * AppController's globals. It needs a player and non-null title, artist, album, adapter,
     * songURL and albumImageUrl, or the non-null assertions throw.
     */
    private fun storeState() {
        AppController.nowPlayingDB!!.deletePlayingDB()
        AppController.nowPlayingDB!!.addToPlayingDB(bufferingLevel.toString(), mediaPlayer!!.currentPosition.toString(),
                mediaPlayer!!.duration.toString(), songTitle!!, songLength.toString(), artistName!!, albumName!!, songID.toString(),
                adapter!!, itemCount.toString(), songURL!!, albumImageUrl!!, pPosition.toString(), albumID.toString(), artistID.toString())

        AppController.BUFFERING_LEVEL = bufferingLevel.toString()
        AppController.COUNTER = mediaPlayer!!.currentPosition.toString()
        AppController.MEDIA_MAX = mediaPlayer!!.duration.toString()
        AppController.SONG_NAME = songTitle!!
        AppController.SONG_LENGTH = songLength.toString()
        AppController.ARTIST_NAME = artistName!!
        AppController.ALBUM_NAME = albumName!!
        AppController.SONG_ID = songID.toString()
        AppController.ADAPTER = adapter!!
        AppController.ITEM_COUNT = itemCount.toString()
        AppController.AUDIO_LINK = songURL!!
        AppController.ALBUM_IMAGE_URL = albumImageUrl!!
        AppController.PLAYED_POSITION = pPosition.toString()
        AppController.ALBUM_ID = albumID.toString()
        AppController.ARTIST_ID = artistID.toString()
    }

    private fun registerReceivers() {
        // The connectivity receiver registers once through the AppController flag, which is cleared
        // when it is unregistered; the seek receiver registers on every call.
        if (!AppController.networkBroadcastIsRegistered!!) {
            connectivityReceiver = ConnectivityReceiver()
            this.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            AppController.networkBroadcastIsRegistered = true
        }
        // The seek is the app's own broadcast; from Android 14 such a receiver must say it is not exported
        ContextCompat.registerReceiver(this, seekBroadcastReceiver, IntentFilter(SERVICE_BROADCAST_SEEKBAR), ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    /**
     * The connectivity receiver is unregistered only by the service instance that registered it,
     * and the shared flag is cleared so a later registerReceivers registers it again.
     */
    private fun unregisterReceivers() {
        this.unregisterReceiver(seekBroadcastReceiver)
        if (connectivityReceiver != null) {
            this.unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
            AppController.networkBroadcastIsRegistered = false
        }
    }

    /**
     * The same id is used for startForeground, notify and cancel, and as the request code of the
     * notification's content intent.
     */
    val notificationID = 1010

    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pauseMedia(true)
        }
    }

    private fun registerBecomingNoisyReceiver() {
        val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(becomingNoisyReceiver, intentFilter)
    }

    /**
     * Receives DownloadManager completion broadcasts; checkDownloadStatus looks up the finished id
     * itself.
     */
    private var receiverDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    /**
     * The completed id is looked up in DownloadManager. On success cacheDownloaded is set true so
     * the poller can start the next pre-download, whether or not the id is in cacheDownloadIds,
     * and the path and title are logged. On failure only this service's own downloads are removed.
     * Other statuses change nothing.
     */
    private fun checkDownloadStatus(intent: Intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            val extras = intent.extras
            if (extras != null) {
                val query = DownloadManager.Query()
                val downloadId: Long = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)
                query.setFilterById(downloadId)
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val c = manager.query(query)
                if (c.moveToFirst()) {
                    val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            cacheDownloaded = true
                            val downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).replace("file://", "")
                            val downloadTitle = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE))
                            ThePlugLog.e(SERVICE_TAG, "checkDownloadStatus: DownloadPath: $downloadPath")
                            ThePlugLog.e(SERVICE_TAG, "checkDownloadStatus: DownloadTitle: $downloadTitle")
                            c.close()
                        }
                        DownloadManager.STATUS_FAILED -> if (cacheDownloadIds.remove(downloadId)) removeTempOnFailure(context, downloadId)
                    }
                }
                c.close()
            }
        }
    }

    private fun removeTempOnFailure(con: Context, downloadId: Long) {
        // DownloadManager deletes the partial file of this download at its destination and drops
        // the download.
        val manager = con.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.remove(downloadId)
    }

    private val musicBind = MusicBinder()

    class MusicBinder : Binder() {
        val service: MusicBinder
            get() = this@MusicBinder
    }

    /**
     * Removes the playback notification by its shared id.
     */
    private fun cancelNotification() {
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(notificationID)

    }

    /**
     * Shared by the player and the Android O focus request, so focus is asked for the same
     * media/music usage that playback declares.
     */
    private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    // Logs the network status
    private fun showNetworkMessage(isConnected: Boolean) {
        if (isConnected) {
            ThePlugLog.v(SERVICE_TAG, "NetworkChangeReceiver: " + context.getString(R.string.internet_plugged_in))
            // Nothing resumes here; the two flags are only cleared when playback had paused at
            // completion during an outage and no audio is active now.
            if (hasRan && pausedOnCompletion) {
                if (!audioManager.isMusicActive) {
                    hasRan = false
                    pausedOnCompletion = false
                }
            }

        } else {
            ThePlugLog.v(SERVICE_TAG, "NetworkChangeReceiver: " + context.getString(R.string.internet_unplugged))
            hasRan = true
        }
    }

    /**
     * The last index has nothing after it: in a ten-song list, pos 9 does nothing and pos 3
     * prefetches index 4. A size check runs only with storage permission, caching on, no cached
     * copy and more than 400 available. Below 400 the whole cache folder is deleted. Either way,
     * when no download starts, cacheDownloaded goes back to true.
     */
    fun downloadNext(pos: Int) {
        if (pos != songList!!.size - 1) {
            val posNext = pos + 1
            val songLinkCache = AppController.urlSpace.replace(baseSongsUrl + songList!![posNext].filename, "%20")
            val connectedTracks = songList!![posNext].id.toString()
            if (AppController.getCheckWriteExternalPermission() && settingsTrackCaching == 1
                    && !AppController.cacheFileExists(connectedTracks.toInt()) && AppController.megAvailable > 400) {
                getFileSize(songLinkCache, connectedTracks)
            } else if (AppController.megAvailable < 400) {
                AppController.deleteAudio(AppController.getGetMakeCacheDir())
                cacheDownloaded = true
            } else {
                cacheDownloaded = true
            }
        }
    }

    /**
     * Opens a connection on a background thread just to read Content-Length, then decides on the
     * main thread in onPostExecute. A failed or unknown length leaves 0 or -1, which still counts
     * as small enough to download.
     */
    @SuppressLint("StaticFieldLeak")
    private fun getFileSize(song_URL: String, id: String) {
        val fileSize = object : AsyncTask<String, String, String>() {
            var lenghtOfFile = 0

            override fun doInBackground(vararg f_url: String): String? {
                try {
                    val url = URL(f_url[0])
                    val connection = url.openConnection()
                    connection.connect()
                    lenghtOfFile = connection.contentLength
                } catch (e: Exception) {
                    ThePlugLog.e(SERVICE_TAG, "getFileSize: Exception MSG: " + e.message)
                }

                return null
            }

            override fun onPostExecute(file_url: String?) {
                // Integer division truncates: 8388608 bytes gives 8 and is downloaded, 73400320
                // gives 70 and is skipped, and anything under 1048576 bytes gives 0.
                val megabytes = lenghtOfFile / 1024 / 1024.toLong()
                ThePlugLog.i(SERVICE_TAG, "getFileSize: Megabytes: $megabytes")
                if (megabytes <= 60) {
                    downloadServiceTrack(song_URL, id)
                } else {
                    cacheDownloaded = true
                }
            }
        }
        fileSize.execute(song_URL)
    }

    /**
     * Saves to the public base folder under the cache folder with the same "/<id>.mp3" child name
     * playCached looks for, over Wi-Fi or mobile but not roaming, with no visible notification.
     * The title is the track id, which checkDownloadStatus logs. Without a DownloadManager it
     * returns 0 and records nothing.
     */
    private fun downloadServiceTrack(s: String, id: String): Long {
        val downloadID: Long
        val uri = Uri.parse(s)
        val request = DownloadManager.Request(uri)
        request.setDestinationInExternalPublicDir(AppController.baseFolderLocation, AppController.stringCacheFolder + stringChildName(id))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverRoaming(false)
        request.setTitle(id)
        request.setDescription(id)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        downloadID = if (serviceDownloadManager != null) {
            serviceDownloadManager!!.enqueue(request).also { cacheDownloadIds.add(it) }
        } else {
            0
        }
        return downloadID
    }

    /**
     * "42" becomes "/42.mp3"; the leading slash lets callers append it straight onto a folder
     * path.
     */
    private fun stringChildName(id: String): String {
        return "/$id.mp3"
    }

    /**
     * Text fields are set at once. Offline art is read synchronously from the file's embedded
     * picture and the session updated here; streamed art is loaded by Picasso into a
     * MetaDataTarget given the builder. mTarget is kept in a field because Picasso holds targets
     * only weakly.
     */
    private fun updateMetaData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = MediaMetadata.Builder()
            builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, songTitle)
            builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artistName)
            builder.putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artistName)
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, albumName)
            if (adapter != null && adapter == getString(R.string.offline_adapter_key)) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ART, getAlbumArt(offlineList!![pPosition].data))
                if (mSession != null)
                    mSession!!.setMetadata(builder.build())
            } else {
                mTarget = MetaDataTarget(builder, this)
                if (albumImageUrl == null) Picasso.get().load(R.mipmap.ic_launcher)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
                else Picasso.get().load(albumImageUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
            }
        }
    }


    /**
     * Asks only when focus is not already held. On Android O and later an AudioFocusRequest with
     * delayed gain allowed is used, and a delayed answer is not counted as granted, so the
     * caller's play step does nothing for now. Returns the current grant state.
     */
    private fun requestAudioFocus(): Boolean {
        var result: Int
        if (!mAudioFocusGranted) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener!!)
                        .build()
                result = am.requestAudioFocus(focusRequest)
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mAudioFocusGranted = true
                } else {
                    ThePlugLog.e(SERVICE_TAG, "requestAudioFocus: FAILED TO GET AUDIO FOCUS")
                }
            } else {
                result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mAudioFocusGranted = true
                } else {
                    ThePlugLog.e(SERVICE_TAG, "requestAudioFocus: FAILED TO GET AUDIO FOCUS")
                }
            }
        }
        return mAudioFocusGranted
    }

    private fun abandonAudioFocus() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = am.abandonAudioFocus(mOnAudioFocusChangeListener)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false
            // The listener is kept for later focus requests; onCreate is the only place that
            // creates it.
        } else {
            ThePlugLog.e(SERVICE_TAG, "abandonAudioFocus: FAILED TO ABANDON AUDIO FOCUS")
        }
    }

    /**
     * Each action targets this service with request code 1; the actions differ, so each
     * PendingIntent is distinct.
     */
    private fun generateAction(icon: Int, title: String, intentAction: String) : NotificationCompat.Action {
        val intent = Intent(context, ThePlugService::class.java)
        intent.action = intentAction
        val pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }

    /**
     * Any earlier session is released first, so only one is active. The controller built on its
     * token is what handleIntent uses, so notification actions reach the callback below. Media
     * buttons go to MediaButtonReceiver, and the session activity opens NowPlayingActivity.
     */
    private fun initMediaSession() {
        mSession?.release()
        mSession = MediaSession(context, SERVICE_TAG)
        val mediaSessionCompatToken= mSession!!.sessionToken
        mController = MediaController(context, mediaSessionCompatToken)

        val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
        intent.setClass(this, MediaButtonReceiver::class.java)
        val pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        mSession!!.setMediaButtonReceiver(pi)
        val notificationPendingIntent = Intent(context, NowPlayingActivity::class.java)
        val activity = PendingIntent.getActivity(context, 99, notificationPendingIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        mSession!!.setSessionActivity(activity)
        val bundle = Bundle()
        mSession!!.setExtras(bundle)

        mSession!!.isActive = true
        mSession!!.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onPlay")
                playMedia()
                super.onPlay()
            }
            override fun onPause() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onPause")
                pauseMedia(true)
                super.onPause()
            }
            override fun onSkipToNext() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onSkipToNext")
                skipNext()
                super.onSkipToNext()
            }
            override fun onSkipToPrevious() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onSkipToPrevious")
                skipPrev()
                super.onSkipToPrevious()
            }
            // Fast forward and rewind only log; the player position does not change.
            override fun onFastForward() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onFastForward")
                super.onFastForward()
            }
            override fun onRewind() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onRewind")
                super.onRewind()
            }
            override fun onStop() {
                ThePlugLog.e(SERVICE_TAG, "initMediaSession: onStop")
                pauseMedia(true)
                // The pause happens at once and the service is stopped a second later, which runs
                // onDestroy and removes the notification.
                handler.postDelayed({ stopService(Intent(context, ThePlugService::class.java))}, TimeUnit.SECONDS.toMillis(1).toLong())
                super.onStop()
            }
        })
    }

    /**
     * Play, pause, previous, next and stop go through transportControls into the session callback;
     * repeat and shuffle are handled directly. An intent without an action, or with an unknown
     * one, is ignored.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null && intent.action != null) {
            val action = intent.action
            when (action) {
                "theplug.action.play" -> {
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Play")
                    mController.transportControls.play()
                }
                "theplug.action.pause" -> {
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Pause")
                    mController.transportControls.pause()
                }
                "theplug.action.prev" -> {
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() skipToPrevious")
                    mController.transportControls.skipToPrevious()
                }
                "theplug.action.next" -> {
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() skipToNext")
                    mController.transportControls.skipToNext()
                }
                "theplug.action.repeat" -> {
                    repeatBroadcast(1)
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Repeat 1")
                }
                "theplug.action.repeatall" -> {
                    repeatBroadcast(2)
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Repeat 2")
                }
                "theplug.action.clearrepeat" -> {
                    repeatBroadcast(0)
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Repeat 0")
                }
                "theplug.action.shuffle" -> {
                    // The flag is toggled here and reported by shuffleBroadcast; skipNext and
                    // skipPrev step through the list in order.
                    shuffleTracks = !shuffleTracks
                    shuffleBroadcast()
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() shuffleBroadcast")
                }
                "theplug.action.stopforeground" -> {
                    ThePlugLog.i(SERVICE_TAG, "handleIntent: TransportControls() Stop")
                    mController.transportControls.stop()
                }
            }
        }
    }

    /**
     * 0 clears repeat, 1 makes onCompletion replay the track, and 2 stops skipNext marking the
     * wrap as the last song. The value is saved to prefs before the broadcast, so receivers
     * reading prefs see the new value.
     */
    private fun repeatBroadcast(value: Int) {
        when (value) {
            0 -> repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "0")
            1 -> repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "1")
            2 -> repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "2")
        }
        AppController.getPrefs()!!.updateRepeat(value)
        this@ThePlugService.sendBroadcast(repeatBroadcastIntent)
    }

    private fun shuffleBroadcast() {
        if (shuffleTracks) {
            shuffleIntent.putExtra(getString(R.string.shuffle_intent), "1")
        } else {
            shuffleIntent.putExtra(getString(R.string.shuffle_intent), "0")
        }
        this@ThePlugService.sendBroadcast(shuffleIntent)
    }

    /**
     * A one-shot wake-up alarm to ThePlugAlarmReceiver one hour, 3600000 ms, after a pause. set
     * replaces any earlier alarm for the same PendingIntent, so repeated pauses keep only the
     * latest.
     */
    private fun scheduleAlarm() {
        val intent = Intent(context, ThePlugAlarmReceiver::class.java)
        intent.putExtra(getString(R.string.alarm_code), 101)
        intent.putExtra(getString(R.string.alarm_string), SERVICE_TAG)
        val pendingIntent = PendingIntent.getBroadcast(this, 101, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmTime = (System.currentTimeMillis() + 1000 * 60 * 60)//One Hour
        val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
    }

    /**
     * Builds a PendingIntent matching scheduleAlarm's receiver and request code 101, which is what
     * lets cancel find the alarm; extras do not take part in the match.
     */
    private fun cancelAlarm() {
        val intent = Intent(context, ThePlugAlarmReceiver::class.java)
        intent.putExtra(getString(R.string.alarm_code), 101)
        intent.putExtra(getString(R.string.alarm_string), SERVICE_TAG)
        val pendingIntent = PendingIntent.getBroadcast(this, 101, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.cancel(pendingIntent)
    }

    /**
     * Only one clip player exists at a time: the previous one is released first.
     * MediaPlayer.create returns an already prepared player, so start follows directly. The main
     * track is lowered to 0.8 while the clip plays and set back to 1.0 when the clip completes.
     */
    private fun playAdlib() {
        val adLibs = intArrayOf(R.raw.temi1, R.raw.martha1, R.raw.chibuzor, R.raw.eay)
        val rand = Random()
        if (settingsDisableAdlib == 0) {
            if (adlibPlayer != null) {
                adlibPlayer!!.release()
                adlibPlayer = null
            }
            try {
                when (settingsAdlib) {
                    getString(R.string.val_1_chibuzor) -> adlibPlayer = MediaPlayer.create(this, R.raw.chibuzor)
                    getString(R.string.val_2_eay) -> adlibPlayer = MediaPlayer.create(this, R.raw.eay)
                    getString(R.string.val_3_martha) -> adlibPlayer = MediaPlayer.create(this, R.raw.martha1)
                    getString(R.string.val_4_temi) -> adlibPlayer = MediaPlayer.create(this, R.raw.temi1)
                    else -> adlibPlayer = MediaPlayer.create(this, adLibs[rand.nextInt(adLibs.size)])
                }
                if (!adlibPlayer!!.isPlaying) {
                    mediaPlayer?.setVolume(0.8f, 0.8f)
                    adlibPlayer!!.setVolume(1.0f, 1.0f)
                    adlibPlayer!!.start()
                    adlibPlaying = true
                }

                adlibPlayer!!.setOnCompletionListener {
                    adlibPlaying = false
                    mediaPlayer?.setVolume(1f, 1f)
                }
            } catch (e: Exception) {
                ThePlugLog.e(SERVICE_TAG, "Media Player Adlib Error: $e")
                adlibPlayer!!.release()
                adlibPlayer = null
            }

        }
    }

    private fun getNotificationIcon(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.notification_icon
        } else R.mipmap.ic_launcher
    }

    /**
     * Returns the file's embedded picture decoded as a bitmap, or null when there is none or
     * anything throws; the retriever is released either way.
     */
    private fun getAlbumArt(filePath: String?): Bitmap? {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            mediaMetadataRetriever.setDataSource(filePath)
            val artBytes = mediaMetadataRetriever.embeddedPicture
            bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes!!.size)
        } catch (ignored: Exception) {
        } finally {
            try {
                mediaMetadataRetriever.release()
            } catch (ignored: Exception) {
            }
        }
        return bitmap
    }

    /**
     * On Android O and later the low-importance channel is created or updated on every call. The
     * tap intent opens OfflineActivity or NowPlayingActivity with the full track bundle, and
     * FLAG_UPDATE_CURRENT replaces the extras each time. settingsRemoteView picks custom
     * RemoteViews layouts or a MediaStyle notification with four actions. Every call posts with
     * startForeground and notify.
     */
    private fun buildNotification() {
        val channelId = getString(R.string.channel_id_media)
        val channelName = AppController.getChannelName1()!!
        val channelDescription = AppController.getChannelDescription()!!
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            mChannel.enableLights(false)
            mChannel.enableVibration(false)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mChannel.description = channelDescription
            mChannel.lightColor = Color.CYAN
            mChannel.canShowBadge()
            mChannel.setShowBadge(true)
            mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(mChannel)
        }
        val intent: Intent
        if (adapter == getString(R.string.offline_adapter_key)) {
            intent = Intent(this, OfflineActivity::class.java)
        } else {
            intent = Intent(this, NowPlayingActivity::class.java)
        }
        mediaPosition = mediaPlayer!!.currentPosition
        mediaMax = mediaPlayer!!.duration
        val bundle = Bundle()
        bundle.putInt(getString(R.string.buffering_level), bufferingLevel)
        bundle.putInt(getString(R.string.counter), mediaPosition)
        bundle.putInt(getString(R.string.mediamax), mediaMax)
        bundle.putString(getString(R.string.name), songTitle)
        bundle.putInt(getString(R.string.song_length), songLength)
        bundle.putString(getString(R.string.artist_name), artistName)
        bundle.putString(getString(R.string.album_name), albumName)
        bundle.putString(getString(R.string.image_url), albumImageUrl)
        bundle.putString(getString(R.string.album_file), albumFile)
        bundle.putInt(getString(R.string.id), albumID)
        bundle.putString(getString(R.string.year), albumYear)
        bundle.putString(getString(R.string.genre_name), albumGenre)
        bundle.putInt(getString(R.string.album_length), albumLength)
        bundle.putInt(getString(R.string.ndisc), albumNdisc)
        bundle.putInt(getString(R.string.song_id), songID)
        bundle.putString(getString(R.string.playlist_name), playlistName)
        bundle.putString(getString(R.string.adapter), adapter)
        bundle.putInt(getString(R.string.item_count), itemCount)
        bundle.putString(getString(R.string.audioLink), songURL)
        bundle.putInt(getString(R.string.artist_id), artistID)
        bundle.putInt(getString(R.string.num), trackNum)
        bundle.putString(getString(R.string.filename), trackFile)
        bundle.putString(getString(R.string.album_image), albumImage)
        bundle.putString(getString(R.string.plugging_key), getString(R.string.plugging_key))
        bundle.putString(getString(R.string.notification_key), getString(R.string.notification_key))

        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and swaps in the new
        // track's extras on each rebuild.
        val contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val URL = albumImageUrl
        var bitmap: Bitmap?

        if (settingsRemoteView == 1) {
            val remoteViews: RemoteViews
            val nowPlaying: RemoteViews
            // Screens whose smallest width is above 400 dp get the big-screen compact layout.
            if (context.resources.configuration.smallestScreenWidthDp > 400) {
                remoteViews = RemoteViews(packageName, R.layout.status_bar_big_screen)
            } else {
                remoteViews = RemoteViews(packageName, R.layout.status_bar)
            }
            nowPlaying = RemoteViews(packageName, R.layout.status_bar_expanded)

            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

            remoteViews.setViewVisibility(R.id.status_bar_icon, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.status_bar_album_art, View.GONE)

            // All five button intents use request code 0; they differ by action, so each
            // PendingIntent is distinct.
            val prevIntent = Intent(this@ThePlugService, ThePlugService::class.java).setAction("theplug.action.prev")
            val prevPI = PendingIntent.getService(this@ThePlugService, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE)

            val playIntent = Intent(this@ThePlugService, ThePlugService::class.java).setAction("theplug.action.play")
            val playPI = PendingIntent.getService(this@ThePlugService, 0, playIntent, PendingIntent.FLAG_IMMUTABLE)

            val pauseIntent = Intent(this@ThePlugService, ThePlugService::class.java).setAction("theplug.action.pause")
            val pausePI = PendingIntent.getService(this@ThePlugService, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE)

            val nextIntent = Intent(this@ThePlugService, ThePlugService::class.java).setAction("theplug.action.next")
            val nextPI = PendingIntent.getService(this@ThePlugService, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE)

            val stopIntent = Intent(this@ThePlugService, ThePlugService::class.java).setAction("theplug.action.stopforeground")
            val stopPI = PendingIntent.getService(this@ThePlugService, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE)

            // The play slot shows pause and sends the pause action while playing, and shows play
            // with the play action otherwise, in both layouts.
            if (mediaPlayer!!.isPlaying) {
                remoteViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause)
                remoteViews.setOnClickPendingIntent(R.id.status_bar_play, pausePI)
                nowPlaying.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause)
                nowPlaying.setOnClickPendingIntent(R.id.status_bar_play, pausePI)
            } else {
                remoteViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play)
                remoteViews.setOnClickPendingIntent(R.id.status_bar_play, playPI)
                nowPlaying.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play)
                nowPlaying.setOnClickPendingIntent(R.id.status_bar_play, playPI)
            }

            remoteViews.setOnClickPendingIntent(R.id.status_bar_next, nextPI)
            nowPlaying.setOnClickPendingIntent(R.id.status_bar_next, nextPI)
            remoteViews.setOnClickPendingIntent(R.id.status_bar_prev, prevPI)
            nowPlaying.setOnClickPendingIntent(R.id.status_bar_prev, prevPI)
            remoteViews.setOnClickPendingIntent(R.id.status_bar_collapse, stopPI)
            nowPlaying.setOnClickPendingIntent(R.id.status_bar_collapse, stopPI)

            remoteViews.setTextViewText(R.id.status_bar_track_name, songTitle)
            nowPlaying.setTextViewText(R.id.status_bar_track_name, songTitle)
            remoteViews.setTextViewText(R.id.status_bar_artist_name, artistName)
            nowPlaying.setTextViewText(R.id.status_bar_artist_name, artistName)

            // A playlist name that is null or the text "null" falls back to the app name.
            if (playlistName == null || playlistName == "null") {
                remoteViews.setTextViewText(R.id.status_bar_playlist_name, getString(R.string.app_name))
                nowPlaying.setTextViewText(R.id.status_bar_playlist_name, getString(R.string.app_name))
            } else {
                remoteViews.setTextViewText(R.id.status_bar_playlist_name, playlistName)
                nowPlaying.setTextViewText(R.id.status_bar_playlist_name, playlistName)
            }

            nowPlaying.setTextViewText(R.id.status_bar_album_name, albumName)

            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setDefaults(0)
                    .setSmallIcon(getNotificationIcon())
                    .setSound(null)
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(nowPlaying)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setLargeIcon(bitmap)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(contentIntent)
                    .setAutoCancel(false)
                    .setContentTitle(songTitle)
                    .setContentText(artistName)
                    .setSubText(albumName)
                    .setOngoing(true)
                    .setWhen(0)
                    .setOnlyAlertOnce(true)
                    .setChannelId(channelId)

            // Offline art comes from the file synchronously. Streamed art is loaded by Picasso
            // into a NotificationTarget given both layouts and the builder, held in mTarget so the
            // weak reference in Picasso is not its only one.
            if (adapter != null && adapter == getString(R.string.offline_adapter_key)) {
                remoteViews.setImageViewBitmap(R.id.status_bar_icon, getAlbumArt(offlineList!![pPosition].data))
                nowPlaying.setImageViewBitmap(R.id.status_bar_album_art, getAlbumArt(offlineList!![pPosition].data))
                startForeground(notificationID, notificationBuilder.build())

            } else {
                mTarget = NotificationTarget(remoteViews, nowPlaying, this, notificationBuilder)
                if (URL == null) Picasso.get().load(R.mipmap.ic_launcher)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
                else Picasso.get().load(URL)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
            }

            // The notification goes into the foreground and is posted under the same id, whether
            // or not the image load has finished.
            startForeground(notificationID, notificationBuilder.build())

            notificationBuilder.setContentIntent(contentIntent)
            mNotificationManager.notify(notificationID, notificationBuilder.build())
        } else {
            // In this branch each rebuild also broadcasts play or pause and buffering code 0 or 1
            // from the player's state, so listeners are resynchronised whenever the notification
            // changes.
            val mediaStyle = MediaStyle()
            val intentCancel = Intent(context, ThePlugService::class.java)
            intentCancel.action = "theplug.action.stopforeground"
            PendingIntent.getService(context, notificationID, intentCancel, PendingIntent.FLAG_IMMUTABLE)
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationBuilder.setColor(getColor(R.color.colorAccent))
            }
            notificationBuilder.setColorized(true)
            notificationBuilder.setDefaults(0)
            notificationBuilder.setSmallIcon(getNotificationIcon())
            notificationBuilder.setSound(null)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            notificationBuilder.setLargeIcon(bitmap)
            notificationBuilder.setAutoCancel(false)
            notificationBuilder.setContentTitle(songTitle)
            notificationBuilder.setContentText(artistName)
            notificationBuilder.setSubText(albumName)
            notificationBuilder.setOngoing(true)
            notificationBuilder.setWhen(0)
            notificationBuilder.setOnlyAlertOnce(true)
            notificationBuilder.setChannelId(channelId)
            notificationBuilder.setStyle(mediaStyle)
            notificationBuilder.setContentIntent(contentIntent)
            // Actions are added as previous, play or pause, next, stop, indices 0 to 3, which
            // setShowActionsInCompactView then shows in full.
            notificationBuilder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", "theplug.action.prev"))
            if (mediaPlayer!!.isPlaying) {
                notificationBuilder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", "theplug.action.pause"))
                playIntent.putExtra("theplug.action.play", "theplug.action.play")
                this@ThePlugService.sendBroadcast(playIntent)
                sendBufferingBroadcast(0, adapter)
            } else {
                notificationBuilder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", "theplug.action.play"))
                pauseIntent.putExtra("theplug.action.pause", "theplug.action.pause")
                this@ThePlugService.sendBroadcast(pauseIntent)
                sendBufferingBroadcast(1, adapter)
            }
            notificationBuilder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", "theplug.action.next"))
            notificationBuilder.addAction(generateAction(R.drawable.ic_close_box, "Stop", "theplug.action.stopforeground"))
            mediaStyle.setShowActionsInCompactView(0, 1, 2, 3)
            // Offline art is read from the file before posting; streamed art is handed to a
            // NotificationTarget2 together with the builder and the notification manager.
            if (adapter == getString(R.string.offline_adapter_key)) {
                notificationBuilder.setLargeIcon(getAlbumArt(offlineList!![pPosition].data))
                mNotificationManager.notify(notificationID, notificationBuilder.build())
            } else {
                mTarget = NotificationTarget2(notificationBuilder, mNotificationManager, this)
                if (URL == null) Picasso.get().load(R.mipmap.ic_launcher)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
                else Picasso.get().load(URL)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .into(mTarget)
            }
            // Posted right away with the launcher icon as large icon, then made the foreground
            // notification under the shared id.
            mNotificationManager.notify(notificationID, notificationBuilder.build())
            startForeground(notificationID, notificationBuilder.build())
        }
    }

    /**
     * SERVICE_BROADCAST_BUFFER is the action of bufferIntent, SERVICE_BROADCAST_SEEKBAR the action
     * seekBroadcastReceiver listens for, and SERVICE_TAG serves as log tag, session tag and alarm
     * extra.
     */
    companion object {
        const val SERVICE_BROADCAST_BUFFER = "theplug.broadcastbuffer"
        const val SERVICE_BROADCAST_SEEKBAR = "theplug.sendseekbar"
        const val SERVICE_TAG = "ThePlugService:"
    }
}
