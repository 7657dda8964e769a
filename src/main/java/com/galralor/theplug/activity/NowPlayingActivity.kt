/*
 * Shows the current playback queue with transport controls, and keeps both in step with a playback
 * service through broadcasts. onCreate binds the views, loads the saved queue into the shared
 * adapter and fills the header. onResume registers the receivers and rebuilds the view state. Each
 * service broadcast copies its extras into AppController's service_ fields and redraws from them,
 * while button taps go back to the service through AppController helpers. Cast state and session
 * callbacks show an intro overlay, and warn when an offline track is playing while a cast session
 * is open. Receivers are registered in onResume and unregistered in onDestroy, and boolean flags
 * stop them from being registered twice.
 */
package com.galralor.theplug.activity

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galralor.theplug.R
import com.galralor.theplug.adapter.NowPlayingAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import com.squareup.picasso.Picasso

/**
 * The activity is its own seek bar listener, click listener, cast state listener and session
 * listener. setListeners, initializeViews and onCreate pass `this` to each source, and onDestroy
 * removes the Cast registrations.
 */
class NowPlayingActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener, View.OnClickListener, CastStateListener,
        SessionManagerListener<Session> {
    /**
     * This is assigned in onCreate only after the first initializeViews call, so that call sees
     * null and every isMusicActive check in it takes its null branch. Later calls from onResume
     * see the real manager.
     */
    var audioManager: AudioManager? = null
    /**
     * Set only in onCreateOptionsMenu, and only when Play Services is available.
     * showIntroductoryOverlay does nothing while this is null.
     */
    private var mMediaRouterButton: MenuItem? = null
    /**
     * A shown overlay is held here so that the next showIntroductoryOverlay call removes it before
     * building another. The dismiss listener sets it back to null.
     */
    private var mIntroductoryOverlay: IntroductoryOverlay? = null
    private var nSeekBar: SeekBar? = null
    private var nButtonPlayPause: Button? = null
    private var nButtonShuffle: Button? = null
    private var nButtonRepeat: Button? = null
    private var nTrackDuration: TextView? = null
    private var nTrackLength: TextView? = null
    private var nButtonForward: Button? = null
    private var nButtonRewind: Button? = null
    private var nControllerProgressBar: ProgressBar? = null
    private var nToolbar: Toolbar? = null
    private var nCollapsingToolbar: CollapsingToolbarLayout? = null
    private var nProgressBar: ProgressBar? = null
    /**
     * Loaded in onCreate and reloaded in calculateTotalLength. Only the total duration sum reads
     * it; the song count comes from the adapter.
     */
    private var nowPlayingSongArray: ArrayList<Song>? = null
    private var nowPlayingListView: RecyclerView? = null
    private var nowPlayingLayout: CoordinatorLayout? = null
    /**
     * Each flag belongs to one receiver. registerReceivers sets the flag after registering, and
     * unregisterReceivers clears it only when unregisterReceiver does not throw. Repeated onResume
     * calls therefore never register the same receiver twice.
     */
    private var mBufferBroadcastIsRegistered = false
    private var resetBroadcastIsRegistered = false
    private var pauseBroadcastIsRegistered = false
    private var playBroadcastIsRegistered = false
    private var nextBroadcastIsRegistered = false
    private var prevBroadcastIsRegistered = false
    private var shuffleBroadcastIsRegistered = false
    private var repeatBroadcastIsRegistered = false
    private var seekBarUIBroadcastIsRegistered = false
    private var receiverDownloadCompleteIsRegistered = false

    /**
     * initializeViews runs before the toolbar becomes the action bar and before audioManager and
     * nCollapsingToolbar are assigned. The Cast listeners are added only under the Play Services
     * check, which onDestroy repeats when it removes them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView, so that the inflated layout picks it up.
        setTheme(R.style.AppThemeABS)
        setContentView(R.layout.activity_now_playing)
        initializeViews()
        nToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(nToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // checkDownloadStatus later queries through this stored manager. It forces the value
        // non-null, so this assignment must happen before any download completion arrives.
        AppController.downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        nowPlayingSongArray = AppController.nowPlayingDB.getLoadGSONSong()
        nProgressBar = findViewById(R.id.progress_bar)
        AppController.printIntentExtras(this@NowPlayingActivity, intent)
        nowPlayingLayout = findViewById(R.id.now_playing_layout)
        nCollapsingToolbar = findViewById(R.id.collapsing_toolbar)
        nowPlayingListView = findViewById(R.id.now_playlist_list)
        val layoutManager = LinearLayoutManager(this)
        nowPlayingListView!!.layoutManager = layoutManager
        nowPlayingListView?.isNestedScrollingEnabled = true
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (AppController.isGooglePlayServicesAvailableDialog(this@NowPlayingActivity)) {
            CastContext.getSharedInstance(this)!!.addCastStateListener(this)
            CastContext.getSharedInstance(this)!!.sessionManager.addSessionManagerListener(
                this)
        }
        // If music is already playing, the title comes from the last service broadcast fields.
        // Otherwise it comes from the AppController song and artist values.
        if (audioManager != null && audioManager!!.isMusicActive) {
            nToolbar!!.title = (AppController.service_TrackTitle + getString(R.string.dot_separator)
                + AppController.service_TrackArtist)
        } else {
            nToolbar!!.title = (AppController.SONG_NAME + getString(R.string.dot_separator)
                + AppController.ARTIST_NAME)
        }
        // ALBUM_ID and ARTIST_ID are forced non-null and parsed with toInt. A null value throws
        // NullPointerException, and a non-numeric value throws NumberFormatException, which stops
        // onCreate.
        nowPlayingList(AppController.ALBUM_ID!!.toInt(),
            AppController.ARTIST_ID!!.toInt(),
            AppController.ARTIST_NAME,
            AppController.ALBUM_NAME,
            AppController.ALBUM_IMAGE_URL,
            AppController.SONG_NAME)
        AppController.interstitialAd(this@NowPlayingActivity)
    }

    /**
     * Rebuilds the list from the saved queue and then redraws the header. It runs once from
     * onCreate with AppController values, and again from updateUI with the service values. It uses
     * its arguments only to pass them on to calculateTotalLength.
     */
    private fun nowPlayingList(albumID: Int, artistID: Int, artistName: String?, albumName: String?, imageURL: String?,
                               songName: String?) {
        // Each call makes a fresh adapter and replaces the shared companion one. This must happen
        // before calculateTotalLength, which reads the adapter's itemCount.
        nowPlayingAdapter = NowPlayingAdapter(this, AppController.nowPlayingDB.getLoadGSONSong()!!)
        nowPlayingListView!!.adapter = nowPlayingAdapter
        calculateTotalLength(albumID, artistID, artistName, albumName, imageURL, songName)
    }

    /**
     * Fills the header from the given values. The count comes from the shared adapter built from
     * the saved queue. The total comes from nowPlayingSongArray, reloaded here from the same saved
     * queue. Example: lengths 180000, 200000 and 220000 give 3 songs and a
     * totalLength of 600000. A count of 1 reads "1 song" and 0 reads "0 songs".
     */
    private fun calculateTotalLength(albumID: Int, artistID: Int, artistName: String?, albumName: String?,
                                     imageURL: String?, songName: String?) {
        var totalLength = 0
        val headerImg: ImageView
        val songDetails: TextView
        val songArtist: TextView

        songArtist = findViewById(R.id.song_artist)
        songDetails = findViewById(R.id.subDetails)
        headerImg = findViewById(R.id.headerImg)
        // Kotlin string concatenation turns a null songName or artistName into the text "null", so
        // missing values show up literally.
        songArtist.text = songName + getString(R.string.dot_separator) + artistName
        songArtist.setShadowLayer(3f, 0f, 0f, Color.BLACK)
        nowPlayingSongArray = AppController.nowPlayingDB.getLoadGSONSong()
        val nowSize = nowPlayingAdapter!!.itemCount
        for (song in nowPlayingSongArray!!) {
            // The sum is an Int in the same unit as Song.length. It is passed, together with the
            // stream key string, to AppController.getMilliTime for formatting.
            totalLength += song.length
        }
        songDetails.text = ((if (nowSize == 1) "$nowSize song" else "$nowSize songs")
            + getString(R.string.dot_separator)
            + AppController.getMilliTime(totalLength, getString(R.string.stream_key))
            + getString(R.string.dot_separator) + albumName)
        songDetails.setShadowLayer(3f, 0f, 0f, Color.BLACK)
        // Picasso shows the placeholder while the image loads, and shows the platform error icon
        // if the load fails.
        Picasso.get().load(imageURL).placeholder(R.drawable.albumcover_placeholder)
            .error(android.R.drawable.stat_notify_error)
            .into(headerImg)
        headerImg.visibility = View.VISIBLE
        headerImg.setOnClickListener { //On image click go to Album Songs Activity
            // The album ID, artist ID, names and image come from this method's arguments. The
            // remaining extras come from service_ fields that updateUI wrote, so after onCreate
            // they can describe a different track than the header does.
            val albumIntent = Intent(this@NowPlayingActivity, AlbumSongsActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(getString(R.string.id), albumID)
            bundle.putString(getString(R.string.artist_name), artistName)
            bundle.putString(getString(R.string.album_name), albumName)
            bundle.putString(getString(R.string.image_url), imageURL)
            bundle.putString(getString(R.string.album_file), AppController.service_AlbumFile)
            bundle.putString(getString(R.string.year), AppController.service_AlbumYear)
            bundle.putString(getString(R.string.genre_name), AppController.service_AlbumGenre)
            bundle.putInt(getString(R.string.album_length), AppController.service_AlbumLength)
            bundle.putInt(getString(R.string.ndisc), AppController.service_AlbumDiscNo)
            bundle.putInt(getString(R.string.song_id), AppController.service_TrackID)
            bundle.putString(getString(R.string.playlist_name), AppController.service_PlaylistName)
            bundle.putInt(getString(R.string.item_count), AppController.service_ItemCount)
            bundle.putInt(getString(R.string.artist_id), artistID)
            albumIntent.putExtras(bundle)
            startActivity(albumIntent)
        }
    }

    /**
     * Registered for "theplug.seekprogress". Every broadcast is handed to updateUI, which both
     * stores the playback state and redraws the screen.
     */
    private var uiBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, serviceIntent: Intent) {
            updateUI(serviceIntent)
        }
    }

    /**
     * Registered for "theplug.broadcastbuffer". The buffering state in each broadcast is passed to
     * showPD.
     */
    private val broadcastBufferReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, bufferIntent: Intent) {
            showPD(bufferIntent)
        }
    }

    /**
     * Copies every extra into the matching AppController.service_ field, then redraws the seek
     * bar. While the load counter is under 10, it also rebuilds the list and header and checks the
     * cast and offline state. After that it always redraws the play/pause button, the times and
     * the titles. If the extras are missing entirely, the fields keep their previous values.
     */
    private fun updateUI(serviceIntent: Intent) {
        val extras = serviceIntent.extras
        if (extras != null) {
            // A key missing from a present Bundle reads as 0 for getInt and null for getString. A
            // partial broadcast therefore resets the missing numeric fields to 0.
            AppController.service_bufferLevel = extras.getInt(getString(R.string.buffering_level))
            AppController.service_counter = extras.getInt(getString(R.string.counter))
            AppController.service_media_max = extras.getInt(getString(R.string.mediamax))
            AppController.service_AudioLink = extras.getString(getString(R.string.audioLink))
            AppController.service_AlbumName = extras.getString(getString(R.string.album_name))
            AppController.service_TrackTitle = extras.getString(getString(R.string.name))
            AppController.service_TrackID = extras.getInt(getString(R.string.song_id))
            AppController.service_TrackLength = extras.getInt(getString(R.string.song_length))
            AppController.service_TrackArtist = extras.getString(getString(R.string.artist_name))
            AppController.service_ImageURL = extras.getString(getString(R.string.image_url))
            AppController.service_PlaylistName = extras.getString(getString(R.string.playlist_name))
            AppController.service_Position = extras.getInt(getString(R.string.pos))
            AppController.service_Adapter = extras.getString(getString(R.string.adapter))
            // max is set before progress because SeekBar clamps progress to the current max.
            // Example: with an old max of 100, a counter of 150 would stick at 100 if progress
            // were set first.
            nSeekBar!!.max = AppController.service_media_max
            nSeekBar!!.progress = AppController.service_counter
            nSeekBar!!.secondaryProgress = AppController.service_bufferLevel
            AppController.service_AlbumFile = extras.getString(getString(R.string.album_file))
            AppController.service_AlbumYear = extras.getString(getString(R.string.year))
            AppController.service_AlbumDiscNo = extras.getInt(getString(R.string.ndisc))
            AppController.service_AlbumGenre = extras.getString(getString(R.string.genre_name))
            AppController.service_AlbumLength = extras.getInt(getString(R.string.album_length))
            AppController.service_AlbumID = extras.getInt(getString(R.string.id))
            AppController.service_ItemCount = extras.getInt(getString(R.string.item_count))
            AppController.service_TrackNum = extras.getInt(getString(R.string.num))
            AppController.service_TrackFile = extras.getString(getString(R.string.filename))
            AppController.service_AlbumImage = extras.getString(getString(R.string.album_image))
            AppController.service_ArtistID = extras.getInt(getString(R.string.artist_id))
        }
        // Each broadcast raises the counter, and onResume and both showPD cases reset it. Example:
        // at a count of 9 the rebuild runs and the count becomes 10, so the next broadcasts skip
        // the rebuild until a reset happens.
        if (AppController.prefs.getBSLoadCount < 10) {
            AppController.prefs.addBSLoadCount()
            // The old adapter is refreshed first. nowPlayingList then replaces it with a new
            // adapter built from the saved queue.
            notifyAdapter()
            nowPlayingList(AppController.service_AlbumID, AppController.service_ArtistID,
                AppController.service_TrackArtist, AppController.service_AlbumName,
                AppController.service_ImageURL, AppController.service_TrackTitle)
            if (nProgressBar != null) {
                nProgressBar!!.visibility = View.GONE
            }
            // When a cast session with a remote media client is open, Play Services is available
            // and the service_Adapter value is not the offline key, the local playback service is
            // stopped.
            if ((CastContext.getSharedInstance(AppController.appContext!!)!!.sessionManager
                    .currentCastSession != null
                    ) && CastContext.getSharedInstance(AppController.appContext!!)!!
                    .sessionManager.currentCastSession!!.remoteMediaClient != null && AppController.isGooglePlayServicesAvailable(
                    AppController.appContext!!))
                if (AppController.service_Adapter != null && !AppController.service_Adapter.equals(getString(
                        R.string.offline_adapter_key))) {
                    AppController.stopThePlugService(AppController.appContext!!)
                }
            // If the offline key is the current source while a cast session with a remote media
            // client is open, a snack explains that offline playback cannot be cast.
            if (AppController.service_Adapter !== null && AppController.service_Adapter.equals(getString(
                    R.string.offline_adapter_key))) if ((CastContext.getSharedInstance(AppController.appContext!!)!!
                    .sessionManager
                    .currentCastSession
                        != null
                        ) && CastContext.getSharedInstance(AppController.appContext!!)!!
                    .sessionManager
                    .currentCastSession!!.remoteMediaClient != null && AppController.isGooglePlayServicesAvailable(
                    AppController.appContext!!))
                AppController.offlineCastSnack(nowPlayingLayout,
                    getString(R.string.cannot_cast_offline_playing))
            nControllerProgressBar!!.visibility = View.INVISIBLE
        }
        // This replaces the activity click listener that initializeViews set. After any broadcast,
        // tapping the button pauses directly and no longer reaches buttonPlayPauseClick in
        // onClick, until initializeViews or the pause receiver sets a new listener.
        nButtonPlayPause!!.visibility = View.VISIBLE
        if (nButtonPlayPause != null) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            nButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@NowPlayingActivity) }
        }
        AppController.setRepeatButtonState(this@NowPlayingActivity, nButtonRepeat)
        // The elapsed time text comes from the track length, the counter and the service_Adapter
        // value, with a false flag. The total time text comes from the length alone.
        nTrackDuration!!.text = AppController.getCounterTime(AppController.service_TrackLength,
            AppController.service_counter,
            AppController.service_Adapter,
            false)
        nTrackLength!!.text = AppController.getMilliTime(AppController.service_TrackLength, AppController.service_Adapter)
        nToolbar!!.title = AppController.service_TrackTitle + getString(R.string.dot_separator) + AppController.service_TrackArtist

        if (nCollapsingToolbar != null) {
            nCollapsingToolbar!!.title = (AppController.service_TrackTitle + getString(R.string.dot_separator)
                + AppController.service_TrackArtist)
            // The expanded title is transparent, so the title shows only once the toolbar has
            // collapsed.
            nCollapsingToolbar!!.setExpandedTitleColor(resources.getColor(android.R.color.transparent))
            nCollapsingToolbar!!.setCollapsedTitleTextColor(resources.getColor(android.R.color.white))
        }
    }

    /**
     * Runs from onCreate and from every onResume. It rebinds the controls and fills them either
     * from the live service_ fields, when music is playing, or from the AppController song,
     * counter and adapter values. It finishes by attaching the seek bar listener.
     */
    private fun initializeViews() {
        AppController.getDBPlaying
        nToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (audioManager != null && audioManager!!.isMusicActive) {
            nToolbar!!.title = AppController.service_TrackTitle + getString(
                R.string.dot_separator) + AppController.service_TrackArtist
        } else {
            nToolbar!!.title = AppController.SONG_NAME + getString(R.string.dot_separator) + AppController.ARTIST_NAME
        }
        // nCollapsingToolbar is first assigned in onCreate after this method has already run. The
        // block is therefore skipped on the first call and runs only from onResume.
        if (nCollapsingToolbar != null) {
            if (audioManager != null && audioManager!!.isMusicActive) {
                nCollapsingToolbar!!.title = (AppController.service_TrackTitle + getString(R.string.dot_separator)
                    + AppController.service_TrackArtist)
            } else {
                nCollapsingToolbar!!.title = (AppController.SONG_NAME + getString(R.string.dot_separator)
                    + AppController.ARTIST_NAME)
            }
            nCollapsingToolbar!!.setExpandedTitleColor(resources.getColor(android.R.color.transparent))
            nCollapsingToolbar!!.setCollapsedTitleTextColor(resources.getColor(android.R.color.white))
        }
        nSeekBar = findViewById<View>(R.id.trackSeekBar) as SeekBar
        nButtonPlayPause = findViewById<View>(R.id.btnPlayPause) as Button
        // The button starts out routed to onClick, and from there to buttonPlayPauseClick.
        // updateUI and the play and pause receivers later replace this listener.
        nButtonPlayPause!!.setOnClickListener(this)
        nControllerProgressBar = findViewById<View>(R.id.c_progress_bar) as ProgressBar
        nControllerProgressBar!!.visibility = View.INVISIBLE
        // When audio is known to be idle, the seek bar uses the MEDIA_MAX and COUNTER values,
        // which are forced non-null and parsed with toInt. In every other case, including a null
        // audioManager, it uses the service fields and buffer level.
        if (audioManager != null && !audioManager!!.isMusicActive) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            nSeekBar!!.max = AppController.MEDIA_MAX!!.toInt()
            nSeekBar!!.progress = AppController.COUNTER!!.toInt()
        } else {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            nSeekBar!!.max = AppController.service_media_max
            nSeekBar!!.progress = AppController.service_counter
            nSeekBar!!.secondaryProgress = AppController.service_bufferLevel
        }
        nSeekBar!!.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        nSeekBar!!.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        nTrackDuration = findViewById<View>(R.id.pLength) as TextView
        nTrackLength = findViewById<View>(R.id.tLenght) as TextView
        nButtonForward = findViewById<View>(R.id.forward) as Button
        nButtonRewind = findViewById<View>(R.id.rewind) as Button
        nButtonForward!!.setBackgroundResource(android.R.drawable.ic_media_next)
        nButtonForward!!.setOnClickListener(this)
        nButtonRewind!!.setBackgroundResource(android.R.drawable.ic_media_previous)
        nButtonRewind!!.setOnClickListener(this)
        nButtonShuffle = findViewById<View>(R.id.shuffle) as Button
        nButtonShuffle!!.setBackgroundResource(R.drawable.ic_shuffle_white)
        // The shuffle is done by a throwaway adapter built from the saved queue. The shared
        // companion adapter and the list on screen are left as they are.
        nButtonShuffle!!.setOnClickListener {
            NowPlayingAdapter(this@NowPlayingActivity, AppController.nowPlayingDB.getLoadGSONSong()!!).shufflePlay()
        }
        nButtonRepeat = findViewById<View>(R.id.repeat) as Button
        AppController.setRepeatButtonState(this@NowPlayingActivity, nButtonRepeat)
        // A SONG_LENGTH of -1 together with a COUNTER of 0 leaves both time labels with their
        // layout text. Any other pair fills them from the service fields when music is active, or
        // from the AppController values otherwise.
        if (AppController.SONG_LENGTH!!.toInt() == -1 && AppController.COUNTER!!.toInt() == 0) {
            //No need for anything here.
        } else if (audioManager != null && audioManager!!.isMusicActive) {
            nTrackDuration!!.text = AppController.getCounterTime(AppController.service_TrackLength, AppController.service_counter, AppController.service_Adapter, false)
            nTrackLength!!.text = AppController.getMilliTime(AppController.service_TrackLength, AppController.service_Adapter)
        } else {
            nTrackDuration!!.text = AppController.getCounterTime(AppController.SONG_LENGTH!!.toInt(), AppController.COUNTER!!.toInt(), AppController.ADAPTER, false)
            nTrackLength!!.text = AppController.getMilliTime(AppController.SONG_LENGTH!!.toInt(), AppController.ADAPTER)
        }
        // This overrides the icon chosen above. With a null audioManager, the branch above set the
        // pause icon and this one changes it to play.
        if (audioManager != null && audioManager!!.isMusicActive) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
        } else {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
        }
        // If attaching the listener throws, the error is only printed and the seek bar stays
        // without a change listener.
        try {
            setListeners()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both paths call AppController.appPlayPauseClick with the same button, spinner and root
     * layout. Only the state string differs: the offline state when ADAPTER equals the offline
     * key, and the pause state otherwise, including when ADAPTER is null.
     */
    private fun buttonPlayPauseClick() {
        if (AppController.ADAPTER != null && AppController.ADAPTER !!.equals(getString(R.string.offline_adapter_key))) {
            AppController.appPlayPauseClick(this@NowPlayingActivity,
                nButtonPlayPause,
                nControllerProgressBar,
                getString(R.string.offline_state),
                findViewById(R.id.now_playing_layout))
        } else {
            AppController.appPlayPauseClick(this@NowPlayingActivity,
                nButtonPlayPause,
                nControllerProgressBar,
                getString(R.string.pause_state),
                findViewById(R.id.now_playing_layout))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    /**
     * Only drags by the user are sent. updateUI sets progress with fromUser false, so service
     * updates are not echoed back. A broadcast is sent for every change during a drag, not only on
     * release.
     */
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val pos = sb.progress
            // The one shared seekBarIntent is changed in place, so each send overwrites the
            // previous seek position extra.
            AppController.seekBarIntent!!.putExtra(getString(R.string.seekpos), pos)
            sendBroadcast(AppController.seekBarIntent)
        }
    }

    private fun setListeners() {
        nSeekBar!!.setOnSeekBarChangeListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPlayPause -> buttonPlayPauseClick()
            R.id.forward -> {
                // If audio is idle, play is started first and the skip is posted on
                // AppController.handler 2000 ms later. Example: a tap at time t sends next at
                // t+2000. A null audioManager takes the else branch and skips at once.
                if (audioManager != null && !audioManager!!.isMusicActive) {
                    buttonPlayPauseClick()
                    AppController.handler.postDelayed({ AppController.nextMediaIntentService(this@NowPlayingActivity) }, 2000)
                } else {
                    AppController.nextMediaIntentService(this@NowPlayingActivity)
                }
            }
            R.id.rewind -> {
                if (audioManager != null && !audioManager!!.isMusicActive) {
                    buttonPlayPauseClick()
                    AppController.handler.postDelayed({ AppController.prevMediaIntentService(this@NowPlayingActivity) }, 2000)
                } else {
                    AppController.prevMediaIntentService(this@NowPlayingActivity)
                }
            }
        }
    }

    // Method to start and stop the progress bar
    private fun showPD(bufferIntent: Intent) {
        // A missing extra reads as 0, which shows the spinner. 1 hides the spinner and shows the
        // play icon, and other values do nothing. Both handled cases reset the load counter, so
        // updateUI resumes its rebuilds.
        when (bufferIntent.getIntExtra(getString(R.string.buffering_intent), 0)) {
            0 -> {
                if (nProgressBar != null) {
                    nProgressBar!!.visibility = View.VISIBLE
                }
                AppController.prefs.resetBSLoadCount()
            }
            1 -> {
                if (nProgressBar != null) {
                    nProgressBar!!.visibility = View.GONE
                }
                // The button is looked up again by ID. This finds the same view that
                // initializeViews bound, and only its icon changes; its click listener stays as it
                // was.
                nButtonPlayPause = findViewById<View>(R.id.btnPlayPause) as Button
                nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                AppController.prefs.resetBSLoadCount()
            }
        }
    }

    /*****************************************************************************************************************
     * GOOGLE CAST SENDER METHOD
     */
    override fun onCastStateChanged(newState: Int) {
        // Any state except NO_DEVICES_AVAILABLE, including connecting and connected, asks for the
        // overlay. It appears only once the route button exists and is visible.
        if (newState != CastState.NO_DEVICES_AVAILABLE && AppController.isGooglePlayServicesAvailable(this@NowPlayingActivity)) {
            showIntroductoryOverlay()
        }
    }

    override fun onSessionStarting(session: Session) {}
    /**
     * Among the session callbacks, only this one acts. It shows a yellow snack when a session with
     * a remote media client starts while the offline key is the current service_Adapter.
     */
    override fun onSessionStarted(session: Session, s: String) {
        if (AppController.isGooglePlayServicesAvailable(this@NowPlayingActivity)) if ((CastContext.getSharedInstance(
                applicationContext)!!.sessionManager
                .currentCastSession
                != null
                ) && CastContext.getSharedInstance(applicationContext)!!.sessionManager
                .currentCastSession!!.remoteMediaClient != null
            && AppController.service_Adapter !== null && AppController.service_Adapter !!.equals(getString(
                R.string.offline_adapter_key))) {
            AppController.showSnack(nowPlayingLayout,
                getString(R.string.cannot_cast_offline_song), Color.YELLOW)
        }
    }

    override fun onSessionStartFailed(session: Session, i: Int) {}
    override fun onSessionEnding(session: Session) {}
    override fun onSessionResuming(session: Session, s: String) {}
    override fun onSessionResumed(session: Session, b: Boolean) {}
    override fun onSessionResumeFailed(session: Session, i: Int) {}
    override fun onSessionSuspended(session: Session, i: Int) {}
    override fun onSessionEnded(session: Session, i: Int) {}
    /**
     * Any overlay already shown is removed first, so at most one is held at a time. The new
     * overlay is built in a posted Handler task, which runs on the current looper after the
     * present callback finishes. setSingleTime asks the Cast framework to show it only once.
     */
    private fun showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay!!.remove()
        }
        if (mMediaRouterButton != null) {
            if (mMediaRouterButton !!.isVisible) {
                Handler().post {
                    mIntroductoryOverlay = IntroductoryOverlay.Builder(
                        this@NowPlayingActivity, mMediaRouterButton!!)
                        .setTitleText(getString(R.string.cast_intro_text))
                        .setOverlayColor(R.color.colorAccent)
                        .setSingleTime()
                        .setOnOverlayDismissedListener { mIntroductoryOverlay = null }
                        .build()
                    mIntroductoryOverlay !!.show()
                }
            }
        }
    }

    /*****************************************************************************************************************
     * OPTIONS MENU METHODS
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (AppController.isGooglePlayServicesAvailable(this@NowPlayingActivity)) {
            // Only menu_cast is inflated, and only when Play Services is available. The method
            // returns true in both cases.
            menuInflater.inflate(R.menu.menu_cast, menu)
            mMediaRouterButton = CastButtonFactory.setUpMediaRouteButton(this@NowPlayingActivity,
                menu, R.id.action_cast)
            // This call is made here because the route button exists only from this point on. A
            // cast state change that arrives earlier finds mMediaRouterButton null and shows
            // nothing.
            showIntroductoryOverlay()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // When the activity was opened with the notification key extra, Up starts
                // MainActivity and finishes this one. Otherwise it acts as Back. In both cases
                // super.onOptionsItemSelected is still called afterwards.
                val bundle = intent.extras
                if (bundle != null && bundle.containsKey(getString(R.string.notification_key))) {
                    val goHome = Intent(this@NowPlayingActivity, MainActivity::class.java)
                    startActivity(goHome)
                    finish()
                } else {
                    super.onBackPressed()
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.action_plug_request -> if (AppController.isNetworkConnected()) {
                AppController.sendRequest(this@NowPlayingActivity)
            } else {
                AppController.showToastShort(this@NowPlayingActivity, getString(R.string.network_a_must))
            }
            R.id.action_share -> AppController.shareThePlug(this@NowPlayingActivity)
            R.id.menu_favourites -> {
                val favListIntent = Intent(this@NowPlayingActivity, AlbumSongsActivity::class.java)
                favListIntent.putExtra(getString(R.string.playlist_key), getString(R.string.playlist_key))
                startActivity(favListIntent)
            }
            // recreate destroys and rebuilds the activity. onDestroy unregisters everything, then
            // onCreate and onResume run again.
            R.id.action_refresh -> recreate()
            R.id.action_settings -> startActivity(Intent(this@NowPlayingActivity, SettingsActivity::class.java))
            R.id.menu_logout -> AppController.logoutUser(this@NowPlayingActivity, getString(R.string.fav_menu_key))
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resetting the load counter lets the next 10 service broadcasts rebuild the list. The
     * receivers are registered before the views are rebound, and super.onResume runs last.
     */
    override fun onResume() {
        AppController.prefResumeMethod(this@NowPlayingActivity)
        AppController.prefs.resetBSLoadCount()
        registerReceivers()
        initializeViews()
        notifyAdapter()
        if (nProgressBar != null) {
            nProgressBar!!.visibility = View.GONE
        }
        super.onResume()
    }

    /**
     * After a pause broadcast the button shows play, and a tap starts playback. The play receiver
     * below does the reverse. Both replace whatever click listener was set before.
     */
    private val pauseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            nButtonPlayPause!!.setOnClickListener { AppController.playMediaIntentService(this@NowPlayingActivity) }
        }
    }
    private val playReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            nButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@NowPlayingActivity) }
        }
    }

    private val nextReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The activity is attached again as the click listener and the button is enabled. Taps
            // are then routed back through onClick's forward branch.
            nButtonForward!!.setOnClickListener(this@NowPlayingActivity)
            nButtonForward!!.isEnabled = true
        }
    }

    private val prevReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            nButtonRewind!!.setOnClickListener(this@NowPlayingActivity)
            nButtonRewind!!.isEnabled = true
        }
    }
    private val repeatReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, repeatIntent: Intent) {
            // Only "0", "1" and "2" are stored. Any other value, or a missing extra, leaves the
            // preference unchanged, but the repeat button is still redrawn from it.
            when (repeatIntent.getStringExtra(getString(R.string.repeat_intent))) {
                "0" -> {
                    AppController.prefs.putInt(getString(R.string.key_repeat_value), 0)
                }
                "1" -> {
                    AppController.prefs.putInt(getString(R.string.key_repeat_value), 1)
                }
                "2" -> {
                    AppController.prefs.putInt(getString(R.string.key_repeat_value), 2)
                }
            }
            AppController.setRepeatButtonState(context, nButtonRepeat)
        }
    }
    private val shuffleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, shuffleIntent: Intent) {
            // Only "0" and "1" change AppController.shuffleTracks. This receiver does not redraw
            // the shuffle button.
            when (shuffleIntent.getStringExtra(getString(R.string.shuffle_intent))) {
                "0" -> {
                    AppController.shuffleTracks = false
                }
                "1" -> AppController.shuffleTracks = true
            }
        }
    }
    /**
     * Hides the controller spinner and shows the play/pause button again. The intent's contents
     * are ignored.
     */
    private val resetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, shuffleIntent: Intent) {
            if (nControllerProgressBar != null) {
                nControllerProgressBar!!.visibility = View.GONE
            }
            if (nButtonPlayPause != null) {
                nButtonPlayPause!!.visibility = View.VISIBLE
            }
        }
    }
    /*****************************************************************************************************************
     * DOWNLOAD METHODS
     */
    private var onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    /**
     * Looks up the finished download by its ID, using -1 when the extra is missing. An empty
     * cursor does nothing. On success, the ID is removed from AppController.downloadTrackList. On
     * failure, the reason is mapped to a message. Example: for an album with three queued IDs,
     * only the third success empties the list and shows the completion toast.
     */
    private fun checkDownloadStatus(intent: Intent) {
        val downloadQuery = DownloadManager.Query()
        val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        downloadQuery.setFilterById(downloadID)
        val cursor: Cursor
        cursor = AppController.downloadManager !!.query(downloadQuery)
        if (cursor.moveToFirst()) {
            val columnIndex: Int
            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = cursor.getInt(columnIndex)
            val columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
            val reason = cursor.getInt(columnReason)
            val descIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)
            val description = cursor.getString(descIndex)
            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                }
                DownloadManager.STATUS_PENDING -> {
                }
                DownloadManager.STATUS_RUNNING -> {
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    if (AppController.downloadTrackList != null && !AppController.downloadTrackList !!.isEmpty()) {
                        AppController.downloadTrackList!!.remove(downloadID)
                    }
                    // A success counts as an album only when the description equals the album text
                    // exactly, while the failure check below uses contains.
                    if (AppController.downloadTrackList != null && AppController.downloadTrackList !!.isEmpty() && description.equals(getString(R.string.album_download_desc))) {
                        AppController.showToastShort(AppController.appContext !!, getString(R.string.album_download_complete))
                    }
                }
                DownloadManager.STATUS_FAILED -> {
                    // A reason not listed below leaves statusText empty. The failure toast then
                    // ends right after its prefix. The DownloadManager reason column can hold an
                    // HTTP status code instead of an ERROR_ constant.
                    var statusText = ""
                    when (reason) {
                        DownloadManager.ERROR_CANNOT_RESUME -> statusText = getString(R.string.ERROR_CANNOT_RESUME)
                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> statusText = getString(R.string.ERROR_DEVICE_NOT_FOUND)
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> statusText = getString(R.string.ERROR_FILE_ALREADY_EXISTS)
                        DownloadManager.ERROR_FILE_ERROR -> statusText = getString(R.string.ERROR_FILE_ERROR)
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> statusText = getString(R.string.ERROR_HTTP_DATA_ERROR)
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> statusText = getString(R.string.ERROR_INSUFFICIENT_SPACE)
                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> statusText = getString(R.string.ERROR_TOO_MANY_REDIRECTS)
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> statusText = getString(R.string.ERROR_UNHANDLED_HTTP_CODE)
                        DownloadManager.ERROR_UNKNOWN -> statusText = getString(R.string.ERROR_UNKNOWN)
                    }
                    // The toast shows only for downloads whose description equals the song text or
                    // contains the album or image text. Other failures stay silent.
                    if (description == getString(R.string.song_download_desc) || description.contains(
                            getString(R.string.album_download_desc)) || description.contains(
                            getString(R.string.image_download_desc))) AppController.showToastShort(this@NowPlayingActivity,
                            getString(R.string.app_name) + " Download FAILED: " + statusText)
                }
            }
        }
        // The cursor is closed whether or not it had a row.
        cursor.close()
    }

    /**
     * Only the first grant result is checked. An empty result array, which the platform passes
     * when a request is cancelled, returns early. Each request code runs the AppController action
     * that matches it, using the app_ fields set before the request was made.
     */
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<String>, theGrantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        ThePlugLog.e(NOW_PLAYING_TAG, "onRequestPermissionsResult Code: $requestCode")
        if (theGrantResults.isEmpty()) return
        if (theGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 105) {
                AppController.downloadAlbumTracks(AppController.app_SongList)
            }
            if (requestCode == 106) {
                AppController.downloadTrack(AppController.app_Link.toString(), AppController.app_Track_Num, AppController.app_Track_Name.toString(),
                    AppController.app_Album_Name, AppController.app_Artist_Name,
                    AppController.app_Album_ID, AppController.app_Song_ID)
            }
            if (requestCode == 107) {
                AppController.downloadAlbumImage(AppController.app_Album_Name, AppController.app_Artist_Name, AppController.app_Album_ImageURL)
            }
            if (requestCode == 110) {
                AppController.keepOffline(this@NowPlayingActivity, AppController.app_Track_ID, AppController.app_Link)
            }
            if (requestCode == 108) {
                // This local manager shadows the field. Code 108 restarts the service only while
                // music is playing.
                val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                if (audioManager.isMusicActive) {
                    AppController.stopStartService(this@NowPlayingActivity)
                }
            }
        } else {
            // A denial without never-ask-again does nothing. After never-ask-again, the user is
            // told, the message is logged and the app settings screen is opened.
            val userDeniedNeverAsk = AppController.isUserCheckNeverAskAgain(this@NowPlayingActivity)
            if (userDeniedNeverAsk) {
                AppController.showToastLong(this@NowPlayingActivity, getString(R.string.storage_permission_denied_enable))
                ThePlugLog.e("AlbumSongsActivity:", getString(R.string.storage_permission_denied_enable))
                AppController.launchAppSettings(this@NowPlayingActivity, packageName)
            }
        }
    }

    /**
     * Nine in-app receivers go through registerLocalReceiver, and the download receiver is
     * registered with the system. Each flag makes repeated onResume calls harmless.
     */
    private fun registerReceivers() {
        if (!mBufferBroadcastIsRegistered) {
            registerLocalReceiver(broadcastBufferReceiver, IntentFilter("theplug.broadcastbuffer"))
            mBufferBroadcastIsRegistered = true
        }
        if (!seekBarUIBroadcastIsRegistered) {
            registerLocalReceiver(uiBroadcastReceiver, IntentFilter("theplug.seekprogress"))
            seekBarUIBroadcastIsRegistered = true
        }
        if (!pauseBroadcastIsRegistered) {
            registerLocalReceiver(pauseReceiver, IntentFilter("theplug.action.pause"))
            pauseBroadcastIsRegistered = true
        }
        if (!playBroadcastIsRegistered) {
            registerLocalReceiver(playReceiver, IntentFilter("theplug.action.play"))
            playBroadcastIsRegistered = true
        }
        if (!nextBroadcastIsRegistered) {
            registerLocalReceiver(nextReceiver, IntentFilter("theplug.action.next"))
            nextBroadcastIsRegistered = true
        }
        if (!prevBroadcastIsRegistered) {
            registerLocalReceiver(prevReceiver, IntentFilter("theplug.action.prev"))
            prevBroadcastIsRegistered = true
        }
        if (!shuffleBroadcastIsRegistered) {
            registerLocalReceiver(shuffleReceiver, IntentFilter("theplug.action.shuffle"))
            shuffleBroadcastIsRegistered = true
        }
        if (!repeatBroadcastIsRegistered) {
            registerLocalReceiver(repeatReceiver, IntentFilter("theplug.repeatbroadcastaction"))
            repeatBroadcastIsRegistered = true
        }
        if (!resetBroadcastIsRegistered) {
            registerLocalReceiver(resetReceiver, IntentFilter("theplug.action.reset"))
            resetBroadcastIsRegistered = true
        }
        if (!receiverDownloadCompleteIsRegistered) {
            registerReceiver(onDownloadComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            receiverDownloadCompleteIsRegistered = true
        }
    }

    private fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to these receivers, so
        // the service must send them from within this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Each receiver is removed inside its own try, so one failure does not stop the rest. A
     * receiver whose removal throws keeps its flag set to true.
     */
    private fun unregisterReceivers() {
        if (mBufferBroadcastIsRegistered) {
            try {
                unregisterReceiver(broadcastBufferReceiver)
                mBufferBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (seekBarUIBroadcastIsRegistered) {
            try {
                unregisterReceiver(uiBroadcastReceiver)
                seekBarUIBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (pauseBroadcastIsRegistered) {
            try {
                unregisterReceiver(pauseReceiver)
                pauseBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (playBroadcastIsRegistered) {
            try {
                unregisterReceiver(playReceiver)
                playBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (nextBroadcastIsRegistered) {
            try {
                unregisterReceiver(nextReceiver)
                nextBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (prevBroadcastIsRegistered) {
            try {
                unregisterReceiver(prevReceiver)
                prevBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (shuffleBroadcastIsRegistered) {
            try {
                unregisterReceiver(shuffleReceiver)
                shuffleBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (repeatBroadcastIsRegistered) {
            try {
                unregisterReceiver(repeatReceiver)
                repeatBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (resetBroadcastIsRegistered) {
            try {
                unregisterReceiver(resetReceiver)
                resetBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (receiverDownloadCompleteIsRegistered) {
            try {
                unregisterReceiver(onDownloadComplete)
                receiverDownloadCompleteIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Public, and reached through the shared companion adapter. runOnUiThread runs the refresh at
     * once on the UI thread, or posts it from any other thread. A null adapter does nothing.
     */
    fun notifyAdapter() {
        if (nowPlayingAdapter != null) {
            runOnUiThread { nowPlayingAdapter !!.notifyDataSetChanged() }
        }
    }

    /**
     * The Cast listeners are removed under the same Play Services check that guarded adding them
     * in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceivers()
        if (AppController.isGooglePlayServicesAvailable(this@NowPlayingActivity)) {
            CastContext.getSharedInstance(this)!!.removeCastStateListener(this)
            CastContext.getSharedInstance(this)!!.sessionManager.removeSessionManagerListener(
                this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            // Only REQUEST_DELETE_CACHE with RESULT_OK does anything, and it only logs. Other
            // results are ignored.
            when (requestCode) {
                AppController.REQUEST_DELETE_CACHE -> ThePlugLog.e(NOW_PLAYING_TAG, getString(R.string.cache_audio_deleted))
            }
        }
    }

    companion object {
        /**
         * The log tag that onRequestPermissionsResult and onActivityResult pass to ThePlugLog.
         */
        private const val NOW_PLAYING_TAG = "NowPlayingActivity"
        /**
         * Shared across instances and kept beyond this activity. nowPlayingList replaces it.
         */
        var nowPlayingAdapter: NowPlayingAdapter? = null
    }
}
