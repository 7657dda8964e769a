/*
 * Plays a queue of songs as a media session service, streaming through a local ExoPlayer that
 * reads from a download cache, and moves the queue to a Cast receiver and back as Cast sessions
 * start and end. A task on the app handler runs once a second and samples the local player's
 * position. It uses the position to play short adlib clips at 40, 80 and 99 percent of longer
 * tracks, and to report one stream per track to the server once a time threshold is passed. The
 * local player's listener resets the per-track flags on each transition, stores the queue index
 * and marks the final track so the queue rewinds and pauses when it ends. Adlib settings come from
 * preferences on creation and can be changed later through start intents. Stream reports are
 * Volley POST requests, and an album report fires when the stored play count reaches a threshold.
 */
package com.galralor.theplug.service

import android.app.PendingIntent
import android.content.Intent
import android.media.MediaPlayer
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.Constant
import com.google.android.gms.cast.framework.CastContext
import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.DownloadUtil
import com.galralor.theplug.utility.ThePlugLog

import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class ThePlugService : MediaSessionService() {

    /**
     * Null before initialisePlayers and after onDestroy; the once-a-second task stops rescheduling
     * itself as soon as it sees null.
     */
    private var mediaSession: MediaSession? = null
    val serviceTAG: String = "ThePlugService:"
    /**
     * The local ExoPlayer, built in initialisePlayers. The listener, the once-a-second task and
     * adlib ducking all act on this player, not on currentPlayer.
     */
    private lateinit var player: ExoPlayer
    /**
     * Assigned only when CastContext succeeds, so onDestroy checks isInitialized before touching
     * it.
     */
    private lateinit var castPlayer: CastPlayer
    /**
     * Whichever player currently holds the queue; only transferPlayback changes it after setup.
     */
    private var currentPlayer: Player? = null

    /**
     * Recomputed on every media item transition and read at STATE_ENDED to decide whether to
     * rewind and pause.
     */
    private var lastSong = false

    /**
     * Each flag keeps the adlib at its percent mark to one play per track; resetAdlib clears all
     * three on transitions and after a counted stream.
     */
    private var adlibPlayed40 = false
    private var adlibPlayed80 = false
    private var adlibPlayed99 = false
    /**
     * Read from preferences in onCreate and overwritten by ACTION_UPDATE_ADLIB; playAdlib returns
     * early while it is true.
     */
    private var isAdlibDisabled = false

    /**
     * Replaced on every adlib: playAdlib releases the old instance before creating a new one for
     * the chosen clip.
     */
    private var adlibPlayer: MediaPlayer? = null

    /**
     * Compared with string resource values in playAdlib; "0" or any value that matches none of
     * them selects a random clip.
     */
    private var currentAdlibSelection: String = "0"
    /**
     * Keeps the report to one per track; set once a stream is counted and cleared on each
     * transition.
     */
    private var hasCountedCurrentStream = false

    /**
     * Snapshot of the playing item's metadata, filled in onMediaItemTransition and sent in stream
     * reports; -1 means the id was missing, and the task then skips counting.
     */
    var currentActiveSongId: Int = -1
    var currentActiveSongName: String = ""
    var currentActiveAlbumId: Int = -1
    var currentActiveAlbumName: String = ""
    var currentActiveAlbumArtist: String = ""
    var currentActiveAlbumArt: String = ""

    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    companion object {
        // Readable from other classes but set only here: true once onCreate has built the players,
        // false in onDestroy.
        var isCurrentlyRunning: Boolean = false
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Players must exist before the task first runs; its first tick is posted with a
        // one-second delay.
        initialisePlayers()
        updateUiTask()
        isCurrentlyRunning = true

        // Fetch initial settings
        val disabledKey = getString(R.string.key_disable_adlib)
        isAdlibDisabled = AppController.getPrefs().getBoolean(disabledKey, false)

        // Fetch initial adlib selection from Prefs
        val adlibkey = getString(R.string.key_adlib)
        // A null result falls back to "0", which playAdlib treats as a random clip.
        currentAdlibSelection = AppController.getPrefs().getString(adlibkey) ?: "0"

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        actionIntent(intent)
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which actionIntent ignores.
        return START_STICKY
    }

    private fun actionIntent(intent: Intent?) {
        // Start intents without an action, and actions other than the two below, change nothing.
        val action = intent?.action ?: return

        when (action) {
            "com.galralor.theplug.ACTION_UPDATE_ADLIB" -> {
                // A missing extra reads as false, which turns adlibs back on.
                isAdlibDisabled = intent.getBooleanExtra("extra_disable_adlib", false)
                ThePlugLog.d(serviceTAG, "Real-time Adlib setting caught! Disabled state: $isAdlibDisabled")
            }
            "com.galralor.theplug.ACTION_CHANGE_ADLIB_SELECTION" -> {
                currentAdlibSelection = intent.getStringExtra("extra_selected_adlib_string") ?: "0"
                ThePlugLog.i(serviceTAG, "Service matched updated Adlib identity: $currentAdlibSelection")
            }
        }
    }

    /**
     * Every controller gets the same session; after onDestroy this is null, which rejects the
     * connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * The local player is released with the session. The Cast listener is removed before release,
     * so no availability callback can run transferPlayback during teardown.
     */
    override fun onDestroy() {
        mediaSession?.run {
            this@ThePlugService.player.release()
            release()
            mediaSession = null
        }

        if (::castPlayer.isInitialized) {
            castPlayer.setSessionAvailabilityListener(null)
            castPlayer.release()
        }

        isCurrentlyRunning = false
        super.onDestroy()

        // The adlib player is stopped and released last, after the superclass teardown.
        adlibPlayer?.run {
            stop()
            release()
        }
        adlibPlayer = null
    }

    private fun initialisePlayers() {
        // DefaultDataSource resolves both network and local URIs, so it serves as the upstream for
        // anything not found in the cache.
        val httpDataSourceFactory = DefaultDataSource.Factory(this)

        // With a null write sink the cache is only read: content already in DownloadUtil's cache
        // is served from it, and streamed data is not added. After a cache read error the request
        // bypasses the cache.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(DownloadUtil.getCache)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // Buffers at least 30 s and at most 60 s ahead, starts playback after 1 s and resumes
        // after a rebuffer at 5 s. It keeps 10 s behind the position, counted from a keyframe, so
        // short backward seeks need no refetch.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30_000,
                60_000,
                1_000,
                5_000
            )
            .setBackBuffer(10_000, true)
            .build()

        // The player is not built yet at this point, so this call only logs; the play count reset
        // makes album counting start fresh for each service instance.
        resetPlayer()
        AppController.getPrefs().resetPlayCount()

        // Keeps the CPU awake while playing, lets ExoPlayer manage audio focus through the true
        // flag, and pauses when audio becomes noisy, such as when headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply { addListener(servicePlayerListener) }

        // Tapping the session's notification or UI opens MainActivity; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(intent)
            .build()


        // Playback starts on player; transferPlayback moves the session to castPlayer and back.
        currentPlayer = player

        // Without Google Play services the Cast framework can't start: the app then plays locally.
        try {
            val castContext = CastContext.getSharedInstance(this)
            castPlayer = CastPlayer(castContext)
            setupCastListener()
        } catch (e: Exception) {
            ThePlugLog.e(serviceTAG, "Cast unavailable: $e")
        }

        // An empty placeholder until the first adlib replaces it.
        adlibPlayer = MediaPlayer().apply {
            reset()
        }
    }

    private fun setupCastListener() {
        // A Cast session appearing moves the queue from the local player to the receiver, and its
        // loss moves it back.
        castPlayer.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                transferPlayback(player, castPlayer)
            }

            override fun onCastSessionUnavailable() {
                transferPlayback(castPlayer, player)
            }
        })
    }

    /**
     * Moves the whole queue with its index, position and play state. Example: item 2 at 45_000 ms
     * while playing on the phone resumes on the receiver at item 2, 45 s, and keeps playing.
     */
    private fun transferPlayback(fromPlayer: Player, toPlayer: Player) {
        // A transfer to the same player would stop and clear the very queue it is copying.
        if (fromPlayer === toPlayer) return

        // Read before stop and clearMediaItems, which would otherwise lose the index and position.
        val currentIndex = fromPlayer.currentMediaItemIndex
        val currentPos = fromPlayer.currentPosition
        val playWhenReady = fromPlayer.playWhenReady

        val mediaItems = mutableListOf<MediaItem>()
        try {
            val count = fromPlayer.mediaItemCount
            for (i in 0 until count) {
                // The Cast receiver needs each item's MIME type; the songs are served as MP3.
                val item = fromPlayer.getMediaItemAt(i)
                mediaItems.add(if (toPlayer is CastPlayer) item.buildUpon().setMimeType(MimeTypes.AUDIO_MPEG).build() else item)
            }
        } catch (e: Exception) {
            ThePlugLog.e("TransferPlayback", "Error copying playlist: ${e.message}")
        }

        // Stopping the source first keeps both players from sounding at once.
        fromPlayer.stop()

        // Only the local player's list is cleared; a Cast source is only stopped, which leaves the
        // receiver's queue in place.
        if (fromPlayer !is CastPlayer) fromPlayer.clearMediaItems()

        // Switched even when no items were copied, which leaves toPlayer empty. The session follows,
        // so its controllers and notification drive the player that now plays.
        currentPlayer = toPlayer
        mediaSession?.player = toPlayer

        if (mediaItems.isNotEmpty()) {
            try {
                // Passing the index and position makes the destination resume where the source
                // stopped, not at the start of the queue.
                toPlayer.setMediaItems(mediaItems, currentIndex, currentPos)
                toPlayer.playWhenReady = playWhenReady
                toPlayer.prepare()
                if (playWhenReady) toPlayer.play()
            } catch (e: Exception) {
                ThePlugLog.e("TransferPlayback", "Failed loading items to destination player: ${e.message}")
                // Loads only the source's current item, if it still has one, at the saved
                // position, and does not restore playWhenReady.
                try {
                    fromPlayer.currentMediaItem?.let { singleItem ->
                        toPlayer.setMediaItem(singleItem, currentPos)
                        toPlayer.prepare()
                    }
                } catch (ex: Exception) {
                    ThePlugLog.e("TransferPlayback", "Emergency fallback failed: ${ex.message}")
                }
            }
        }
    }

    /**
     * Attached only to the local ExoPlayer, and every callback reads that player, so events from
     * the Cast player are not handled here.
     */
    private val servicePlayerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> ThePlugLog.d(serviceTAG, "servicePlayerListener: STATE_IDLE: $playbackState")
                Player.STATE_BUFFERING -> ThePlugLog.d(serviceTAG, "servicePlayerListener: STATE_BUFFERING: $playbackState")
                Player.STATE_READY -> ThePlugLog.d(serviceTAG, "servicePlayerListener: STATE_READY: $playbackState")
                Player.STATE_ENDED -> {
                    ThePlugLog.d(serviceTAG, "servicePlayerListener: STATE_ENDED: $playbackState")

                    // On the final track's end the queue rewinds to the first item and pauses,
                    // ready to replay. The play count reset lets the album report fire again on
                    // the next pass.
                    if (lastSong) {
                        player.seekTo(0, 0)
                        player.pause()
                        AppController.getPrefs().resetPlayCount()
                    }
                }
            }
        }

        // Kotlin's toString on a null title, album or artist yields the text "null", so a missing
        // field becomes that string rather than empty.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val index = player.currentMediaItemIndex
            currentActiveSongName = player.currentMediaItem?.mediaMetadata?.title.toString()
            currentActiveAlbumName = player.currentMediaItem?.mediaMetadata?.albumTitle.toString()
            currentActiveAlbumArtist = player.currentMediaItem?.mediaMetadata?.artist.toString()
            mediaItem?.let { item ->
                val extra = item.mediaMetadata.extras
                // Missing extras or a missing key both give -1, which blocks song counting in the
                // task.
                currentActiveAlbumId = extra?.getInt("ALBUM_ID", -1) ?: -1
                currentActiveSongId = extra?.getInt("SONG_ID", -1) ?: -1
                currentActiveAlbumArt = player.currentMediaItem?.mediaMetadata?.artworkUri.toString()
            }
            // A new track may be counted again and may play its adlibs again.
            hasCountedCurrentStream = false
            resetAdlib()
            AppController.getPrefs().storeAudioIndex(index)

            // Example: in a queue of 3, entering index 2 finds no next item, so lastSong becomes
            // true; going back to index 1 sets it to false again.
            if(!player.hasNextMediaItem()){
                ThePlugLog.d(
                    serviceTAG, "onMediaItemTransition: " +
                            "User is now listening to the final track."
                )
                lastSong = true
            } else {
                lastSong = false
            }

            val uriString = player.currentMediaItem?.run { localConfiguration?.uri }?.toString() ?: "No URI found"
            ThePlugLog.d(serviceTAG, "onMediaItemTransition: URI: $uriString")
            ThePlugLog.d(serviceTAG, "onMediaItemTransition: Playing song at position: $index")
        }

        override fun onPlayerError(error: PlaybackException) {
            ThePlugLog.e(serviceTAG, "Playback Error: ${error.message}")
            // An error on the last item leaves the player idle with no skip.
            if (!player.hasNextMediaItem()) return
            player.seekToNext()
            // An error leaves the player idle; it plays on only once prepared again.
            player.prepare()
        }

        // Automatic moves to the next position clear the count guard and adlib flags. Seeks are
        // only logged, so seeking back within a track neither recounts it nor replays adlibs
        // already heard.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            super.onPositionDiscontinuity(oldPosition, newPosition, reason)

            when (reason) {
                Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                    ThePlugLog.d(
                        serviceTAG,
                        "Auto transition detected (from ${oldPosition.positionMs}ms to ${newPosition.positionMs}ms)"
                    )
                    hasCountedCurrentStream = false
                    resetAdlib()
                }
                Player.DISCONTINUITY_REASON_SEEK -> {
                    ThePlugLog.d(
                        serviceTAG,
                        "User seeked from ${oldPosition.positionMs}ms to ${newPosition.positionMs}ms"
                    )
                }
            }
        }
    }

    /**
     * Stops and empties the local queue. It may be called before the player exists, and then it
     * only logs.
     */
    fun resetPlayer() {
        if (::player.isInitialized) {
            player.stop()
            player.clearMediaItems()
        } else {
            ThePlugLog.v("PlayerService",
                "resetPlayer skipped: Player is not yet initialized.")
        }
    }

    fun resetAdlib(){
        if(adlibPlayed40) adlibPlayed40 = false
        if(adlibPlayed80) adlibPlayed80 = false
        if(adlibPlayed99) adlibPlayed99 = false
    }

    /**
     * A mark fires only when a once-a-second sample lands exactly on that whole percent, and each
     * call fires at most one mark. Example: a 200 s track is at 40 % from 80 s to 82 s, so a
     * sample falls inside it.
     */
    private fun checkAdlibTriggers(progress: Int) {
        when {
            !adlibPlayed40 && progress == 40 -> {
                playAdlib()
                adlibPlayed40 = true
            }
            !adlibPlayed80 && progress == 80 -> {
                playAdlib()
                adlibPlayed80 = true
            }
            !adlibPlayed99 && progress == 99 -> {
                playAdlib()
                adlibPlayed99 = true
            }
        }
    }

    private fun playAdlib() {
        if (isAdlibDisabled) return

        val soundList = intArrayOf(
            R.raw.flourish,
            R.raw.temi1,
            R.raw.martha1,
            R.raw.chibuzor,
            R.raw.eay
        )

        // nextInt(5) yields 0 to 4, one index for each of the five clips below.
        val random = Random()

        try {
            // The previous clip's player is released before a new one is created, so only one
            // adlib player exists at a time.
            adlibPlayer?.release()
            adlibPlayer = when {
                // MediaPlayer.create returns null when it cannot prepare the clip; the null check
                // below then skips playback.
                currentAdlibSelection == getString(R.string.val_1_chibuzor) ->
                    MediaPlayer.create(this, R.raw.chibuzor)
                currentAdlibSelection == getString(R.string.val_2_eay) ->
                    MediaPlayer.create(this, R.raw.eay)
                currentAdlibSelection == getString(R.string.val_3_martha) ->
                    MediaPlayer.create(this, R.raw.martha1)
                currentAdlibSelection == getString(R.string.val_4_temi) ->
                    MediaPlayer.create(this, R.raw.temi1)
                currentAdlibSelection == getString(R.string.val_5_flourish) ->
                    MediaPlayer.create(this, R.raw.flourish)
                else -> // Any other selection (e.g. value 0) picks a random adlib
                    MediaPlayer.create(this, soundList[random.nextInt(5)])
            }


            if (adlibPlayer != null && !adlibPlayer!!.isPlaying) {
                // Ducks the music to 80 % while the clip plays at full volume; the completion
                // listener restores it to 100 %.
                player.volume = 0.8f
                adlibPlayer!!.setVolume(1.0f, 1.0f)
                adlibPlayer!!.start()
            }

            adlibPlayer?.setOnCompletionListener {
                player.volume = 1.0f
            }
        } catch (e: Exception) {
            ThePlugLog.e(serviceTAG, "Media Player Adlib Error: $e")
            adlibPlayer?.release()
            adlibPlayer = null
        }
    }

    /**
     * Sends the song report, a user report when logged in (type "1" for a song), and the album
     * check, then clears the adlib flags.
     */
    private fun countStreams() {
        // post stream to server
        countStream(currentActiveSongName, currentActiveAlbumId.toString(),
            currentActiveSongId.toString(), "Song")

        // post user stream to server
        if (AppController.userRepository.isLoggedIn()) {
            countUserStream(currentActiveSongId.toString(), "1", currentActiveSongName)
        }
        // post album stream once enough songs have been played
        updateAlbumCount()

        resetAdlib()
    }

    private fun updateUiTask() {
        // The runnable posts itself again every 1000 ms on the shared handler, and only stops once
        // mediaSession is null at a tick.
        AppController.handler.apply {
            postDelayed(object : Runnable {
                override fun run() {
                    if (mediaSession == null) return
                    if (player.isPlaying) {
                        val pos = player.currentPosition
                        val dur = player.duration
                        // Integer percent of the track. Example: 90_000 ms into a 200_000 ms track
                        // gives 45. An unknown duration is not positive and gives 0.
                        val prog = if (dur > 0) ((100 * pos) / dur).toInt() else 0
                        if (dur > 59458) checkAdlibTriggers(prog)
                        // A stream counts after 30 seconds or half the track, whichever comes first
                        val threshold = minOf(30_000L, dur / 2)
                        if (!hasCountedCurrentStream && pos >= threshold) {
                            // With an unknown song id the guard stays unset, so the check repeats
                            // each tick until the id is known or the track changes.
                            if (currentActiveSongId != -1) {
                                hasCountedCurrentStream = true
                                // The play count is the number of counted streams.
                                // updateAlbumCount tests the total for exact equality.
                                AppController.getPrefs().addPlayCount()
                                countStreams()
                            }
                        }
                    }
                    postDelayed(this, 1000)
                }
            }, 1000)
        }
    }

    /**
     * Posts form parameters to the API and logs the outcome. The JSON response must carry
     * "success" and "error" as numeric strings; a missing key raises JSONException, which is
     * caught and printed.
     */
    private fun countStream(name: String?, albumId: String, songId: String, typeName: String?) {
        val stringRequest = object : StringRequest(Request.Method.POST,
            Constant.API_URL,
            Response.Listener { response ->
                ThePlugLog.i(serviceTAG, "countStream RESPONSE: $response")

                if (!response.isNullOrEmpty()) {
                    try {
                        val jObj = JSONObject(response)
                        val success = jObj.getString("success")
                        val error = jObj.getString("error")

                        if (success.toInt() == 1) {
                            ThePlugLog.d(serviceTAG, "countStream: Incremented successfully")
                        } else if (error.toInt() == 1) {
                            ThePlugLog.d(serviceTAG, "countStream: Error processing stream count")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                ThePlugLog.e(serviceTAG, "countStream: Error inserting stream count")
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "streamcount"
                params["version"] = AppController.appVersion
                // A null name or type is sent as the text "null".
                params["name"] = name.toString()
                params["album_id"] = albumId
                params["song_id"] = songId
                params["type_name"] = typeName.toString()
                return params
            }
        }
        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Same request shape as countStream, but tagged per user with the account's email and unique
     * id. Callers pass type "1" for songs and "2" for albums.
     */
    private fun countUserStream(itemId: String, typeId: String, name: String?) {
        val stringRequest = object : StringRequest(Request.Method.POST,
            Constant.API_URL,
            Response.Listener { response ->
                ThePlugLog.i(serviceTAG, "countUserStream RESPONSE: $response")

                if (!response.isNullOrEmpty()) {
                    try {
                        val jObj = JSONObject(response)
                        val success = jObj.getString("success")
                        val error = jObj.getString("error")

                        if (success.toInt() == 1) {
                            ThePlugLog.d(serviceTAG, "countUserStream: Incremented successfully")
                        } else if (error.toInt() == 1) {
                            ThePlugLog.d(serviceTAG, "countUserStream: Error processing user stream count")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                ThePlugLog.e(serviceTAG, "countUserStream: Error inserting user stream count")
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "userstreamcount"
                params["email"] = AppController.user.email
                params["user_id"] = AppController.user.uniqueId
                params["item_id"] = itemId
                params["type_id"] = typeId
                params["name"] = name.toString()
                return params
            }
        }
        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * The album report fires once, when the play count equals min(5, playlist size) exactly.
     * Example: a 3-song playlist reports on the third counted stream, and a 12-song playlist on
     * the fifth. Later counts pass the threshold without reporting until the count is reset.
     */
    private fun updateAlbumCount() {
        val threshold = 5.coerceAtMost(AppController.getPrefs().loadSongPlaylist.size)

        if (AppController.getPrefs().getPlayCount == threshold) {
            countStream(
                currentActiveAlbumName,
                currentActiveAlbumId.toString(),
                currentActiveSongId.toString(),
                "Album"
            )
            // post user stream to server
            if (AppController.userRepository.isLoggedIn()) {
                countUserStream(currentActiveAlbumId.toString(), "2", currentActiveAlbumName)
            }
        }
    }
}
