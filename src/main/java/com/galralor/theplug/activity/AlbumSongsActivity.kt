/*
 * Hosts one list fragment, chosen from the launch extras, and keeps three copies of the playback
 * controls in step with a playback service: a mini controller card, a bottom-sheet controller and
 * a now-playing panel. Broadcasts from the service update the controls. Those receivers are
 * registered in onCreate and onResume and unregistered in onDestroy, with one flag per receiver so
 * each is added or removed only once. updateUI copies every extra of a progress broadcast into
 * AppController statics and then redraws all three controllers from those statics. Visibility
 * comes from a stored server footer message, the controller-visibility preference, whether music
 * is active and whether a Cast session is running, and Cast session callbacks hide or show the
 * controllers. Download-complete broadcasts, permission results and activity results are routed to
 * AppController helpers or to the hosted ProfilePlaylistFragment.
 */
package com.galralor.theplug.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.fragment.ArtistAlbumsFragment
import com.galralor.theplug.fragment.PlaylistAlbumsFragment
import com.galralor.theplug.fragment.PlaylistSongsFragment
import com.galralor.theplug.fragment.ProfilePlaylistFragment
import com.galralor.theplug.fragment.SearchFragment
import com.galralor.theplug.fragment.SongListFragment
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity passes itself as the listener for seek bars, forward/rewind clicks, Cast state,
 * Cast sessions and connectivity changes. That is why these interfaces are implemented here rather
 * than as separate objects.
 */
class AlbumSongsActivity : AppCompatActivity(),
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    CastStateListener,
    SessionManagerListener<Session>, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Companion state outlives any one instance. Each new instance overwrites albumSongsLayout in
     * onCreate, and every snack in this class is anchored to it.
     */
    companion object {
        /**
         * Prefix passed to ThePlugLog calls so log lines from this screen can be told apart.
         */
        const val ABS_TAG = "AlbumSongsActivity:"
        var albumSongsLayout: CoordinatorLayout? = null
    }

    /**
     * Set in onCreate after initializeViews. onBackPressed and the home action read it, so both
     * assume onCreate has finished.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Mirrors the bottom sheet state. The sheet callback sets it on collapse and expand, and the
     * back paths also clear it by hand when they collapse the sheet. Only the callback copies it
     * to AppController.appBSControllerExpanded.
     */
    var bsControllerExpanded = false
    /**
     * Chooses which controller showControllerView reveals: true gives the bottom sheet, false
     * gives the mini card. It is re-read in onCreate and onResume so a change made in settings
     * applies on return.
     */
    private var prefUseBSController = true
    /**
     * Only "1" and "2" ever let a controller show. initializeViews shows it for "1" always and for
     * "2" only while music is active. Any other value, including null, hides both controllers.
     */
    var prefControllerVisibility: String? = null

    /**
     * Looked up again on every sheet state change. It is hidden while the sheet is expanded so the
     * expanded sheet is the only visible content, and shown again on collapse.
     */
    lateinit var topLayer: RelativeLayout

    // App-wide media controller and message variables
    private lateinit var asControllerView: CardView
    /**
     * The pause and play receivers swap both its icon and its click listener, so the icon always
     * names the action a tap will perform.
     */
    private var asButtonPlayPause: Button? = null
    /**
     * updateUI fills max, progress and secondary progress from the service's media max, counter
     * and buffer level. Only user drags on it are forwarded, through onProgressChanged.
     */
    private var asSeekBar: SeekBar? = null
    private var asTrackTitle: TextView? = null
    private var asTrackDuration: TextView? = null
    private var asTrackLength: TextView? = null
    private var asAlbumImageController: ImageView? = null
    /**
     * Repeat button on the mini card. AppController.setRepeatButtonState redraws it after
     * repeatReceiver stores a new repeat mode and on every updateUI.
     */
    private var adButtonRepeat: Button? = null
    /**
     * Shown when updateUI hides the controllers because of the visibility preference. Hidden when
     * a non-empty controller message replaces the controller items.
     */
    private lateinit var mAdView: AdView
    /**
     * Used only for isMusicActive, which decides play/pause icons and controller visibility. It is
     * fetched again in onResume.
     */
    var audioManager: AudioManager? = null
    /**
     * Progress bar on the mini card. resetReceiver and the first updates after a reset hide it.
     */
    private var controllerProgressBar: ProgressBar? = null
    /**
     * Text view that stands in for the mini controller's items when the stored or fetched footer
     * message is not empty.
     */
    private var controllerMessage: TextView? = null

    // Bottom sheet controller variables
    private lateinit var basControllerView: LinearLayout
    /**
     * Bottom-sheet play/pause button. It gets the same icon and listener swaps as the mini card's
     * button.
     */
    var basButtonPlayPause: Button? = null
    var basTrackTitle: TextView? = null
    var basTrackArtist: TextView? = null
    var basTrackLength: TextView? = null
    /**
     * Re-found in updateUI before each image load, then filled by AppController.loadImage from the
     * service image URL.
     */
    var basAlbumImageController: ImageView? = null
    var basControllerProgressBar: ProgressBar? = null
    /**
     * Bottom-sheet counterpart of controllerMessage. hideControllerViewItems always sets both
     * message views together.
     */
    private var bsControllerMessage: TextView? = null

    // Now playing variables
    var nPlayingImg: ImageView? = null
    /**
     * Now-playing panel views. Forward and rewind send clicks to onClick, and the repeat button is
     * redrawn alongside the mini card's.
     */
    var nSongArtist: TextView? = null
    var nSubDetails: TextView? = null
    var nControllerProgressBar: ProgressBar? = null
    var nSeekBar: SeekBar? = null
    var nButtonPlayPause: Button? = null
    var nTrackDuration: TextView? = null
    var nTrackLength: TextView? = null
    var nButtonForward: Button? = null
    var nButtonRewind: Button? = null
    var nButtonRepeat: Button? = null
    /**
     * Gets only an icon in this class, with no click listener attached here.
     */
    var nButtonShuffle: Button? = null

    // Intent variables
    private var artistID: Int = 0
    /**
     * This group is copied from the launch extras in onCreate. Bundle.getInt gives 0 and getString
     * gives null for keys that are absent.
     */
    private var albumID: Int = 0
    private var artistName: String? = null
    private var albumName: String? = null
    private var albumFile: String? = null
    private var albumYear: String? = null
    private var albumImageURL: String? = null
    private var albumGenre: String? = null
    private var albumLength: Int = 0
    private var albumNdisc: Int = 0
    /**
     * Set only by switchContent. onSaveInstanceState checks isInitialized because the path where
     * extras are null never calls switchContent.
     */
    private lateinit var contentFragment: Fragment
    /**
     * Kept so an overlay already on screen can be removed before a new one is built. The dismissed
     * listener sets it back to null.
     */
    private var mIntroductoryOverlay: IntroductoryOverlay? = null
    /**
     * Stays null until onCreateOptionsMenu runs with Play services available. Until then
     * showIntroductoryOverlay does nothing.
     */
    private var mMediaRouterButton: MenuItem? = null

    /**
     * Assigned only in onSessionStarted. onCreate and onDestroy declare local vals with the same
     * name that shadow this field.
     */
    private var mSessionManager: SessionManager? = null

    /**
     * One flag per receiver. registerReceivers runs from both onCreate and onResume, and the flags
     * stop a second registration; unregisterReceivers only touches receivers whose flag is set.
     */
    private var mBufferBroadcastIsRegistered: Boolean = false
    private var seekBarUIBroadcastIsRegistered: Boolean = false
    private var pauseBroadcastIsRegistered: Boolean = false
    private var playBroadcastIsRegistered: Boolean = false
    private var nextBroadcastIsRegistered: Boolean = false
    private var prevBroadcastIsRegistered: Boolean = false
    private var repeatBroadcastIsRegistered: Boolean = false
    private var resetBroadcastIsRegistered: Boolean = false
    private var receiverDownloadCompleteIsRegistered: Boolean = false

    /**
     * The order of steps matters. Preferences and audioManager are read before initializeViews
     * because its visibility logic uses them. The bottom sheet behaviour is attached to the view
     * found after initializeViews. Cast listeners and the footer request come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_songs)
        AppController.printIntentExtras(this, intent)

        // When the launch intent has no extras, MainActivity is started and no fragment is
        // installed. This activity carries on with the rest of onCreate.
        var extras: Bundle? = intent.extras
        if (extras != null) {
            artistID = extras.getInt(getString(R.string.artist_id))
            albumID = extras.getInt(getString(R.string.id)) // retrieve an extra by key
            albumName = extras.getString(getString(R.string.album_name)) // retrieve an extra by key
            artistName = extras.getString(getString(R.string.artist_name))
            albumFile = extras.getString(getString(R.string.album_file))
            albumImageURL = extras.getString(getString(R.string.image_url))
            albumYear = extras.getString(getString(R.string.year)) // retrieve an extra by key
            albumGenre = extras.getString(getString(R.string.genre_name)) // retrieve an extra by key
            albumLength = extras.getInt(getString(R.string.album_length)) // retrieve an extra by key
            albumNdisc = extras.getInt(getString(R.string.ndisc)) // retrieve an extra by key

            // The first matching key wins, checked in this order: album song, playlist, any of
            // three search keys, artist album, playlist album, playlist song, and SongListFragment
            // otherwise. For example, extras holding both playlist_key and artist_album_key
            // install ProfilePlaylistFragment.
            if (extras.containsKey(getString(R.string.album_song_key))) {
                switchContent(SongListFragment(), "SongListFragment:")
            } else if (extras.containsKey(getString(R.string.playlist_key))) {
                switchContent(ProfilePlaylistFragment(), "ProfilePlaylistFragment:")
            } else if (extras.containsKey(getString(R.string.search_song_key))
                || extras.containsKey(getString(R.string.search_intent_key))
                || extras.containsKey(getString(R.string.search_song_fav_key))) {
                switchContent(SearchFragment(), "SearchFragment:")
            } else if (extras.containsKey(getString(R.string.artist_album_key))) {
                switchContent(ArtistAlbumsFragment(), "ArtistAlbumsFragment:")
            } else if (extras.containsKey(getString(R.string.playlist_album_key))) {
                switchContent(PlaylistAlbumsFragment(), "PlaylistAlbumsFragment:")
            } else if (extras.containsKey(getString(R.string.playlist_song_key))) {
                switchContent(PlaylistSongsFragment(), "PlaylistSongsFragment:")
            } else {
                switchContent(SongListFragment(), "SongListFragment:")
            }
        }  else {
            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
        }

        // Assigned before any snack in this method, since the network check further down may
        // anchor a snack to it.
        albumSongsLayout = findViewById(R.id.albumSongsLayout)

        // Both preferences feed showControllerView and the visibility branch in initializeViews,
        // so they must be read before initializeViews below.
        prefUseBSController = AppController.defaultPrefs.getBooleanTrue(getString(R.string.key_use_bottom_sheet_controller))
        prefControllerVisibility = AppController.defaultPrefs.getString(getString(R.string.key_controller_visibility))
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // registerReceivers and initializeViews both run on the main thread within onCreate. These
        // receivers are delivered on that thread, so no broadcast can reach them before their
        // views are found.
        registerReceivers()
        initializeViews()

        // Found again here because BottomSheetBehavior.from needs the bottom-sheet view. It throws
        // if that view has no bottom sheet behaviour inside a CoordinatorLayout.
        basControllerView = findViewById(R.id.bs_controlView)

        //--------------------------------------------------------------------------------------
        // BottomSheetBehavior for the BottomSheet
        // ----------------------------------------------------------------------------------------
        bottomSheetBehavior = BottomSheetBehavior.from(basControllerView)
        // Only the collapsed and expanded states are handled. Dragging, settling and other states
        // leave the expanded flags and topLayer as they were.
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Assigned before the when so both branches can use the lateinit field. Nothing
                // reads topLayer before this first assignment.
                topLayer = findViewById(R.id.topLayout)
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        bsControllerExpanded = false
                        AppController.appBSControllerExpanded = false
                        topLayer.setVisibility(View.VISIBLE)
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        topLayer.setVisibility(View.GONE)
                        bsControllerExpanded = true
                        AppController.appBSControllerExpanded = true
                    }
                }
            }

            // Slide offsets are not used; only final states matter here.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        // Cast listeners are added only when this check passes. onDestroy removes them under its
        // own Play services check.
        if (AppController.isGooglePlayServicesAvailableDialog(this)) {
            // Listen for cast state and cast session changes.
            CastContext.getSharedInstance(this).addCastStateListener(this)
            // Local val that shadows the mSessionManager field; it is used only to add this
            // activity as a session listener.
            val mSessionManager = CastContext.getSharedInstance(this).sessionManager
            mSessionManager.addSessionManagerListener(this)
        }

        // Both message views are looked up again after initializeViews, which already set them.
        controllerMessage = findViewById(R.id.controllerMessage)
        bsControllerMessage = findViewById(R.id.bs_controllerMessage)

        // When online, the footer message is fetched at once, and the footer and interstitial ads
        // are posted 2000 ms later on AppController.handler. When offline, a yellow snack asks for
        // a network. Any exception is printed so onCreate still completes.
        try {
            if (AppController.isNetworkConnected()) {
                getFooterMessageTask()
                AppController.handler.postDelayed({
                    AppController.footerAd(this@AlbumSongsActivity)
                    AppController.interstitialAd(this@AlbumSongsActivity)
                }, 2000)
            } else {
                AppController.showSnack(albumSongsLayout, getString(R.string.network_a_must), Color.YELLOW)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Called through ConnectivityReceiver.connectivityReceiverListener, which onResume points at
     * this activity.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    /**
     * Connected shows a green snack whose text comes from AppController.isOnline(). Disconnected
     * shows the OFFLINE text in red through showIndefiniteSnack rather than showSnack.
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        if (isConnected) {
            ThePlugLog.v(ABS_TAG, "NetworkChangeReceiver: " + AppController.appContext.getString(R.string.internet_plugged_in))
            AppController.showSnack(albumSongsLayout, AppController.isOnline(), Color.GREEN)
        } else {
            ThePlugLog.v(ABS_TAG, "NetworkChangeReceiver: " + AppController.appContext.getString(R.string.internet_unplugged))
            AppController.showIndefiniteSnack(albumSongsLayout, getString(R.string.OFFLINE), Color.RED)
        }
    }

    //--------------------------------------------------------------------------------------
    // Creating the Main Menu
    // ----------------------------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Cast menu is inflated only when Play services are available. Returning true in both
        // cases still lets the menu be shown.
        if (AppController.isGooglePlayServicesAvailable(this@AlbumSongsActivity)) {
            menuInflater.inflate(R.menu.menu_cast, menu)
            // The returned MenuItem is kept as the anchor for the introductory overlay, which is
            // tried right after.
            mMediaRouterButton = CastButtonFactory.setUpMediaRouteButton(AppController.appContext, menu, R.id.action_cast)
            showIntroductoryOverlay()
        }
        return true
    }

    /**
     * Each branch hands off to an AppController helper or starts an activity. The item is always
     * passed on to super afterwards, whether or not a branch handled it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_login -> {
                AppController.loginDialog(this@AlbumSongsActivity, getString(R.string.login_extra))
            }
            R.id.menu_logout -> {
                AppController.logoutUser(this@AlbumSongsActivity, getString(R.string.fav_menu_key))
            }
            R.id.menu_favourites -> {
                AppController.launchFav(this@AlbumSongsActivity)
            }
            R.id.action_refresh -> {
                if (AppController.isNetworkConnected()) {
                    // recreate destroys and rebuilds this activity, so onDestroy unregisters the
                    // receivers and onCreate registers them again and refetches the footer
                    // message.
                    recreate()
                } else {
                    AppController.showSnack(albumSongsLayout, getString(R.string.network_a_must), Color.YELLOW)
                }
            }
            R.id.action_settings -> {
                val intent = Intent(this@AlbumSongsActivity, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.action_plug_request -> {
                if (AppController.isNetworkConnected()) {
                    AppController.sendRequest(this@AlbumSongsActivity)
                } else {
                    AppController.showSnack(albumSongsLayout, getString(R.string.network_a_must), Color.YELLOW)
                }
            }
            R.id.action_share -> {
                AppController.shareThePlug(this@AlbumSongsActivity)
            }
            android.R.id.home -> {
                // The back action is dispatched only while the sheet is not expanded. An expanded
                // sheet is collapsed below instead.
                if (!bsControllerExpanded) {
                    super.onBackPressed()
                }
                // extras is read again so the search-song case can be detected after the back
                // dispatch above.
                var extras: Bundle? = intent.extras

                // An expanded sheet is collapsed and the flag cleared by hand, because the sheet
                // callback only fires once the collapse finishes.
                if (bsControllerExpanded) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    bsControllerExpanded = false
                } else {
                    // Launched from a search-song entry, so MainActivity is started with the
                    // pull_in_left and push_out_right transition.
                    if (extras != null && extras.containsKey(getString(R.string.search_song_key))) {
                        val i = Intent(this@AlbumSongsActivity, MainActivity::class.java)
                        startActivity(i)
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pops the top back-stack entry at once, then replaces whatever is in content_frame. The
     * replace is not added to the back stack, and commit is applied asynchronously.
     */
    private fun switchContent(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentManager.popBackStackImmediate()
        // The tag is what onActivityResult later passes to findFragmentByTag to reach a hosted
        // ProfilePlaylistFragment.
        fragmentTransaction.replace(R.id.content_frame, fragment, tag)
        fragmentTransaction.commit()
        // Recorded for onSaveInstanceState, which stores only whether this is a
        // ProfilePlaylistFragment.
        contentFragment = fragment
    }

    override fun onBackPressed() {
        var extras: Bundle? = intent.extras

        // Back on an expanded sheet only collapses it and never leaves the screen.
        if (bsControllerExpanded) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            bsControllerExpanded = false
        } else {
            // Otherwise default back handling runs first. What follows depends on whether the
            // fragment back stack is then empty and on whether the launch extras carry
            // search_song_key, which routes to MainActivity with a slide transition.
            super.onBackPressed()
            if (supportFragmentManager.backStackEntryCount == 0) {
                super.onBackPressed()
                super.onBackPressed()
            } else if (extras != null && extras.containsKey(getString(R.string.search_song_key))) {
                val i = Intent(this@AlbumSongsActivity, MainActivity::class.java)
                startActivity(i)
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
            } else {
                super.onBackPressed()
                super.onBackPressed()
            }
        }
    }

    /**
     * On a pause broadcast all three play/pause buttons show the play icon, and a tap calls
     * AppController.playPauseClick. The !! calls rely on initializeViews having run, which holds
     * whenever the receiver is registered.
     */
    private val pauseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // update play button
            asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            asButtonPlayPause!!.setOnClickListener { AppController.playPauseClick(this@AlbumSongsActivity) }

            basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            basButtonPlayPause!!.setOnClickListener { AppController.playPauseClick(this@AlbumSongsActivity) }

            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            nButtonPlayPause!!.setOnClickListener { AppController.playPauseClick(this@AlbumSongsActivity) }
        }
    }

    /**
     * Mirror of pauseReceiver: a play broadcast sets the pause icon, and a tap calls
     * AppController.pauseMediaIntentService.
     */
    private val playReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // update play button
            asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            asButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }

            basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            basButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }

            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            nButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }
        }
    }

    /**
     * Next and previous broadcasts are only logged here. Track changes reach the screen through
     * the progress broadcasts that call updateUI.
     */
    private val nextReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ThePlugLog.v(ABS_TAG, "nextReceiver: next track requested")
        }
    }

    private val prevReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ThePlugLog.v(ABS_TAG, "prevReceiver: previous track requested")
        }
    }

    private val repeatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, repeatIntent: Intent) {
            // Only the strings "0", "1" and "2" update the stored repeat mode, each with the
            // matching int. A missing or other value leaves the preference alone, but both repeat
            // buttons are still redrawn from whatever is stored.
            when (repeatIntent.getStringExtra(getString(R.string.repeat_intent))) {
                "0" -> AppController.prefs.updateRepeat(0)
                "1" -> AppController.prefs.updateRepeat(1)
                "2" -> AppController.prefs.updateRepeat(2)
            }
            // Only the mini card and the now-playing panel have repeat buttons. The bottom sheet
            // has none to redraw.
            AppController.setRepeatButtonState(context, adButtonRepeat)
            AppController.setRepeatButtonState(context, nButtonRepeat)
        }
    }

    private val resetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, shuffleIntent: Intent) {
            //-- change the state of the progress bar here
            if (controllerProgressBar != null) {
                // After a reset, all three progress bars are hidden and each play button is made
                // visible again, with a null check on each view. Note that the bottom-sheet bar
                // goes INVISIBLE and so keeps its layout space, while the other two go GONE.
                controllerProgressBar!!.setVisibility(View.GONE)
            }
            if (basControllerProgressBar != null) {
                basControllerProgressBar!!.setVisibility(View.INVISIBLE)
            }
            if (nControllerProgressBar != null) {
                nControllerProgressBar!!.setVisibility(View.GONE)
            }
            //-- change the state of the play button here
            if (asButtonPlayPause != null) {
                asButtonPlayPause!!.setVisibility(View.VISIBLE)
            }
            if (basButtonPlayPause != null) {
                basButtonPlayPause!!.setVisibility(View.VISIBLE)
            }
            if (nButtonPlayPause != null) {
                nButtonPlayPause!!.setVisibility(View.VISIBLE)
            }

        }
    }

    /**
     * Registered for the theplug.seekprogress action, so every progress tick from the service
     * redraws the screen through updateUI.
     */
    private var uiBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, serviceIntent: Intent) {
            updateUI(serviceIntent)
        }
    }

    /**
     * Registered for theplug.broadcastbuffer and forwards to showPD, which toggles the fragment
     * progress bars.
     */
    private val broadcastBufferReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, bufferIntent: Intent) {
            showPD(bufferIntent)
        }
    }

    /**
     * Registered without the not-exported flag because the download-complete action is a system
     * broadcast.
     */
    private var onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    /**
     * Runs once per progress broadcast. It copies every extra into AppController service_ statics
     * so other screens can read the current track, sets all three seek bars, redraws titles, times
     * and images, applies visibility, and then runs a heavier refresh for the first ten updates
     * after a reset.
     */
    private fun updateUI(serviceIntent: Intent) {
        val extras = serviceIntent.extras

        // If the broadcast has no extras, the statics keep their previous values and the screen is
        // redrawn from them. Absent keys give 0 or null.
        if (extras != null) {
            AppController.service_bufferLevel = extras.getInt(getString(R.string.buffering_level))
            AppController.service_counter = extras.getInt(getString(R.string.counter))
            AppController.service_media_max = extras.getInt(getString(R.string.mediamax))
            AppController.service_AudioLink = extras.getString(getString(R.string.audioLink))
            AppController.service_AlbumName = extras.getString(getString(R.string.album_name))
            AppController.service_TrackTitle = extras.getString(getString(R.string.name))
            AppController.service_TrackArtist = extras.getString(getString(R.string.artist_name))
            AppController.service_TrackID = extras.getInt(getString(R.string.song_id))
            AppController.service_TrackLength = extras.getInt(getString(R.string.song_length))
            AppController.service_ImageURL = extras.getString(getString(R.string.image_url))
            AppController.service_PlaylistName = extras.getString(getString(R.string.playlist_name))
            AppController.service_Adapter = extras.getString(getString(R.string.adapter))
            AppController.service_Position = extras.getInt(getString(R.string.pos))

            // Secondary progress shows the buffer level against the same max as the playback
            // counter. For example, max 240000, counter 60000 and buffer 120000 put the thumb at
            // one quarter and the buffer shading at one half.
            AppController.basSeekBar!!.setMax(AppController.service_media_max)
            AppController.basSeekBar!!.setProgress(AppController.service_counter)
            AppController.basSeekBar!!.setSecondaryProgress(AppController.service_bufferLevel)

            asSeekBar!!.setMax(AppController.service_media_max)
            asSeekBar!!.setProgress(AppController.service_counter)
            asSeekBar!!.setSecondaryProgress(AppController.service_bufferLevel)

            nSeekBar!!.setMax(AppController.service_media_max)
            nSeekBar!!.setProgress(AppController.service_counter)
            nSeekBar!!.setSecondaryProgress(AppController.service_bufferLevel)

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

        // If the title or artist static is null, Kotlin string concatenation inserts the text null
        // rather than failing.
        val titleArtist = AppController.service_TrackTitle + getString(R.string.dot_separator) + AppController.service_TrackArtist
        // Both controller containers are found again on each update, before visibility is applied
        // to them.
        asControllerView = findViewById(R.id.controlView)
        basControllerView = findViewById(R.id.bs_controlView)

        //-- get the preference for controller message here
        val controllerMessageText = AppController.prefs.getString(getString(R.string.controller_message))

        //-- check preference here
        if (controllerMessageText != "") {
            // A non-empty stored message takes precedence: the controller items are hidden and the
            // message is shown. Otherwise, a visibility preference other than "1" or "2" hides
            // both controllers and shows the ad. Only "1" or "2" reach showControllerView, which
            // applies its own checks.
            hideControllerViewItems(controllerMessageText)
        } else if (!prefControllerVisibility.equals("1") && !prefControllerVisibility.equals("2")) {
            hideControllerView()
            mAdView.setVisibility(View.VISIBLE)
        } else {
            showControllerView()
        }

        // A progress broadcast is taken as a sign of active playback, so the play/pause buttons
        // are set to the pause icon and pause action on every tick.
        if (asButtonPlayPause != null) {
            asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            asButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }
        }
        asTrackTitle!!.setText(titleArtist)
        //-- get song duration
        asTrackDuration!!.setText(
            AppController.getCounterTime(
                AppController.service_TrackLength,
                AppController.service_counter,
                AppController.service_Adapter,
                false
            )
        )
        //-- get track length
        asTrackLength!!.setText(
            AppController.getMilliTime(
                AppController.service_TrackLength,
                AppController.service_Adapter
            )
        )
        //-- get and set album image
        asAlbumImageController = findViewById(R.id.albumImageController)
        // Image loading gets the adapter string along with the URL and the target view, the same
        // pattern used for the bottom sheet and the now-playing image.
        AppController.loadImage(
            this@AlbumSongsActivity, AppController.service_ImageURL,
            asAlbumImageController, AppController.service_Adapter
        )

        basTrackTitle!!.setText(AppController.service_TrackTitle)
        basTrackArtist!!.setText(AppController.service_TrackArtist)
        // The only difference from the mini card and now-playing calls to getCounterTime is the
        // last argument: true here, false there.
        basTrackLength!!.setText(
            AppController.getCounterTime(
                AppController.service_TrackLength,
                AppController.service_counter,
                AppController.service_Adapter,
                true
            )
        )
        //-- get and set album image
        basAlbumImageController = findViewById(R.id.bs_albumImageController)
        AppController.loadImage(
            this@AlbumSongsActivity, AppController.service_ImageURL,
            basAlbumImageController, AppController.service_Adapter
        )

        if (basButtonPlayPause != null) {
            basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            basButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }
        }

        nTrackDuration!!.setText(
            AppController.getCounterTime(
                AppController.service_TrackLength,
                AppController.service_counter,
                AppController.service_Adapter,
                false
            )
        )
        nTrackLength!!.setText(AppController.getMilliTime(AppController.service_TrackLength, AppController.service_Adapter))

        nButtonPlayPause!!.setVisibility(View.VISIBLE)

        if (nButtonPlayPause != null) {
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            nButtonPlayPause!!.setOnClickListener { AppController.pauseMediaIntentService(this@AlbumSongsActivity) }
        }

        // Only the mini repeat button is redrawn here. The now-playing repeat button is redrawn by
        // repeatReceiver.
        AppController.setRepeatButtonState(this, adButtonRepeat)

        //-- Preference check for playing now list here
        if (AppController.prefs.getBSLoadCount < 10) {

            // The preference counter is incremented on each update and reset by showPD and
            // onResume, so this block runs at most ten times between resets. After a reset,
            // updates one to ten refresh the adapters and the now-playing list, and update eleven
            // onward skip it.
            AppController.prefs.addBSLoadCount()

            notifyAdapter()

            // Once progress arrives, the three controller progress bars and the progress bar of
            // every fragment whose static bar exists are hidden.
            controllerProgressBar!!.setVisibility(View.GONE)
            basControllerProgressBar!!.setVisibility(View.GONE)
            nControllerProgressBar!!.setVisibility(View.GONE)
            if (ArtistAlbumsFragment.abProgressBar != null) {
                ArtistAlbumsFragment.abProgressBar!!.setVisibility(View.GONE)
            }
            if (PlaylistAlbumsFragment.paProgressBar != null) {
                PlaylistAlbumsFragment.paProgressBar!!.setVisibility(View.GONE)
            }
            if (PlaylistSongsFragment.psProgressBar != null) {
                PlaylistSongsFragment.psProgressBar!!.setVisibility(View.GONE)
            }
            if (ProfilePlaylistFragment.ppProgressBar != null) {
                ProfilePlaylistFragment.ppProgressBar!!.setVisibility(View.GONE)
            }
            if (SearchFragment.sProgressBar != null) {
                SearchFragment.sProgressBar!!.setVisibility(View.GONE)
            }
            if (SongListFragment.slProgressBar != null) {
                SongListFragment.slProgressBar!!.setVisibility(View.GONE)
            }

            // The header image is found again just before it is handed to nowPlayingList.
            nPlayingImg = findViewById(R.id.b_headerImg)

            // The now-playing list is rebuilt from the service statics. The bottom-sheet container
            // is passed along with the header image view.
            AppController.nowPlayingList(
                this@AlbumSongsActivity, AppController.service_TrackTitle,
                AppController.service_TrackArtist,
                AppController.service_AlbumName,
                AppController.service_ImageURL,
                nPlayingImg,
                AppController.service_TrackLength,
                AppController.service_counter,
                AppController.service_Adapter,
                AppController.service_AlbumID,
                basControllerView
            )
            // With a Cast session that has a remote media client, Play services available and a
            // non-offline adapter, the local service is stopped through stopThePlugService and
            // both controllers are hidden. The checks run in that order, so a missing session
            // stops the chain at the first check.
            if (CastContext.getSharedInstance(AppController.appContext).sessionManager.currentCastSession != null) {
                if (CastContext.getSharedInstance(AppController.appContext).sessionManager.currentCastSession!!.remoteMediaClient != null) {
                    if (AppController.isGooglePlayServicesAvailable(AppController.appContext)) {
                        if (AppController.service_Adapter != null && !AppController.service_Adapter!!.equals(
                                getString(R.string.offline_adapter_key)
                            )
                        ) {
                            AppController.stopThePlugService(AppController.appContext)
                            hideControllerView()
                        }
                    }
                }
            }
            // Offline-adapter tracks are never stopped for Cast. If a Cast session with a remote
            // client exists, offlineCastSnack shows the cannot-cast-offline message instead.
            if (AppController.service_Adapter != null && AppController.service_Adapter!!.equals(getString(R.string.offline_adapter_key))) {
                if (CastContext.getSharedInstance(AppController.appContext).sessionManager.currentCastSession != null) {
                    if (CastContext.getSharedInstance(AppController.appContext).sessionManager.currentCastSession!!.remoteMediaClient != null) {
                        if (AppController.isGooglePlayServicesAvailable(AppController.appContext)) {
                            AppController.offlineCastSnack(
                                albumSongsLayout, getString(R.string.cannot_cast_offline_playing)
                            )
                        }
                    }
                }
            }
        }

    }

    /**
     * Called from onCreate and from every onResume. It finds all controller views, restores a
     * paused state from the stored DB values, applies the visibility preference, attaches the seek
     * listeners, hides the controllers during a Cast session and sets the play/pause icons from
     * isMusicActive.
     */
    private fun initializeViews() {
        basControllerView = findViewById(R.id.bs_controlView)
        //-////////////////////////
        // mini controller view
        // /////////////////////////
        asControllerView = findViewById(R.id.controlView)
        // The mini progress bar is looked up and hidden here, and looked up again further down
        // where it ends up INVISIBLE.
        controllerProgressBar = findViewById(R.id.c_progress_bar)
        controllerProgressBar!!.setVisibility(View.GONE)
        adButtonRepeat = findViewById(R.id.btnRepeat)
        AppController.setRepeatButtonState(this@AlbumSongsActivity, adButtonRepeat)

        mAdView = findViewById(R.id.adView)
        asButtonPlayPause = findViewById(R.id.btnPlayPause)
        controllerProgressBar = findViewById(R.id.c_progress_bar)
        controllerProgressBar!!.setVisibility(View.INVISIBLE)
        asSeekBar = findViewById(R.id.seekBar)
        // SRC_IN tints the drawable white while keeping its own alpha, so the bar and thumb keep
        // their shapes.
        asSeekBar!!.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        asSeekBar!!.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        asTrackTitle = findViewById(R.id.playingTitle)
        asTrackLength = findViewById(R.id.tLength)
        asTrackDuration = findViewById(R.id.songDuration)
        asAlbumImageController = findViewById(R.id.albumImageController)
        controllerMessage = findViewById(R.id.controllerMessage)
        //-////////////////////////
        // bottomSheet controller view
        // /////////////////////////
        basButtonPlayPause = findViewById(R.id.bs_btnPlayPause)
        AppController.basSeekBar = findViewById(R.id.bs_seekBar)
        AppController.basSeekBar!!.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        basTrackTitle = findViewById(R.id.bs_playingTitle)
        basTrackArtist = findViewById(R.id.bs_playingArtist)
        basTrackLength = findViewById(R.id.bs_tLength)
        basAlbumImageController = findViewById(R.id.bs_albumImageController)
        basControllerProgressBar = findViewById(R.id.bs_c_progress_bar)
        basControllerProgressBar!!.setVisibility(View.GONE)
        bsControllerMessage = findViewById(R.id.bs_controllerMessage)
        //-////////////////////////
        // now playing view
        // /////////////////////////
        AppController.nPlayingRV = findViewById(R.id.b_now_playlist_list)
        // Now-playing header image, also used as the target for album art and the now-playing
        // list.
        nPlayingImg = findViewById(R.id.b_headerImg)
        nSongArtist = findViewById(R.id.b_song_artist)
        nSubDetails = findViewById(R.id.b_subDetails)
        nSeekBar = findViewById(R.id.b_trackSeekBar)
        nButtonPlayPause = findViewById(R.id.b_btnPlayPause)
        nControllerProgressBar = findViewById(R.id.b_c_progress_bar)
        nControllerProgressBar!!.setVisibility(View.INVISIBLE)
        nSeekBar!!.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        nSeekBar!!.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        nTrackDuration = findViewById(R.id.b_pLength)
        nTrackLength = findViewById(R.id.b_tLenght)
        nButtonForward = findViewById(R.id.b_forward)
        nButtonRewind = findViewById(R.id.b_rewind)
        // Framework next and previous icons. Clicks go to onClick through the b_forward and
        // b_rewind ids.
        nButtonForward!!.setBackgroundResource(android.R.drawable.ic_media_next)
        nButtonForward!!.setOnClickListener(this)
        nButtonRewind!!.setBackgroundResource(android.R.drawable.ic_media_previous)
        nButtonRewind!!.setOnClickListener(this)
        nButtonRepeat = findViewById(R.id.b_repeat)
        nButtonShuffle = findViewById(R.id.b_shuffle)
        // The shuffle button gets only its icon here; no click handling is attached in this class.
        nButtonShuffle!!.setBackgroundResource(R.drawable.ic_shuffle_white)
        // -- If the DB says a track is playing but no music is active, restore the paused controller state
        if (AppController.getDBPlaying) {
            // This branch runs only when getDBPlaying is true and the audio manager reports no
            // active music, which is treated as a paused session to restore.
            if (audioManager != null) {
                if (!audioManager!!.isMusicActive) {
                    asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                    // In the restored state, each play button calls buttonPlayPauseClick with its
                    // own progress bar rather than the plain playPauseClick used by the receivers.
                    asButtonPlayPause!!.setOnClickListener { buttonPlayPauseClick(asButtonPlayPause, controllerProgressBar) }
                    basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                    basButtonPlayPause!!.setOnClickListener { buttonPlayPauseClick(basButtonPlayPause, basControllerProgressBar) }
                    nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                    nButtonPlayPause!!.setOnClickListener { buttonPlayPauseClick(nButtonPlayPause, nControllerProgressBar) }

                    // The restore reads the uppercase AppController statics. SONG_LENGTH, COUNTER,
                    // MEDIA_MAX and ALBUM_ID must be non-null decimal integer strings, because
                    // each is passed through !! and Integer.parseInt with no catch here.
                    val titleArtist = AppController.SONG_NAME + getString(R.string.dot_separator) + AppController.ARTIST_NAME
                    asTrackTitle!!.setText(titleArtist)
                    //-- get song duration
                    asTrackDuration!!.setText(
                        AppController.getCounterTime(
                            Integer.parseInt(AppController.SONG_LENGTH!!),
                            Integer.parseInt(AppController.COUNTER!!),
                            AppController.ADAPTER,
                            false
                        )
                    )
                    //-- get song length
                    asTrackLength!!.setText(AppController.getMilliTime(Integer.parseInt(AppController.SONG_LENGTH!!), AppController.ADAPTER))
                    // Max and progress are restored, but secondary progress is not set in this
                    // path, so no buffer shading is drawn until updateUI runs.
                    asSeekBar!!.setMax(Integer.parseInt(AppController.MEDIA_MAX!!))
                    asSeekBar!!.setProgress(Integer.parseInt(AppController.COUNTER!!))
                    //-- get album image url
                    AppController.loadImage(
                        this@AlbumSongsActivity, AppController.ALBUM_IMAGE_URL,
                        asAlbumImageController, AppController.ADAPTER
                    )

                    basTrackTitle!!.setText(AppController.SONG_NAME)
                    basTrackArtist!!.setText(AppController.ARTIST_NAME)
                    //-- get song duration
                    basTrackLength!!.setText(
                        AppController.getCounterTime(
                            Integer.parseInt(AppController.SONG_LENGTH!!),
                            Integer.parseInt(AppController.COUNTER!!),
                            AppController.ADAPTER,
                            true
                        )
                    )
                    AppController.basSeekBar!!.setMax(Integer.parseInt(AppController.MEDIA_MAX!!))
                    AppController.basSeekBar!!.setProgress(Integer.parseInt(AppController.COUNTER!!))
                    //-- get album image url
                    AppController.loadImage(
                        this@AlbumSongsActivity, AppController.ALBUM_IMAGE_URL,
                        basAlbumImageController, AppController.ADAPTER
                    )

                    nTrackDuration!!.setText(
                        AppController.getCounterTime(
                            Integer.parseInt(AppController.SONG_LENGTH!!),
                            Integer.parseInt(AppController.COUNTER!!),
                            AppController.ADAPTER,
                            false
                        )
                    )
                    nTrackLength!!.setText(AppController.getMilliTime(Integer.parseInt(AppController.SONG_LENGTH!!), AppController.ADAPTER))
                    nSeekBar!!.setMax(Integer.parseInt(AppController.MEDIA_MAX!!))
                    nSeekBar!!.setProgress(Integer.parseInt(AppController.COUNTER!!))
                    //-- get album image url
                    AppController.loadImage(
                        this@AlbumSongsActivity, AppController.ALBUM_IMAGE_URL,
                        nPlayingImg, AppController.ADAPTER
                    )

                    // Same now-playing rebuild as in updateUI, fed from the stored values instead
                    // of the service statics.
                    AppController.nowPlayingList(
                        this@AlbumSongsActivity, AppController.SONG_NAME,
                        AppController.ARTIST_NAME,
                        AppController.ALBUM_NAME,
                        AppController.ALBUM_IMAGE_URL,
                        nPlayingImg,
                        Integer.parseInt(AppController.SONG_LENGTH!!),
                        Integer.parseInt(AppController.COUNTER!!),
                        AppController.ADAPTER,
                        Integer.parseInt(AppController.ALBUM_ID!!),
                        basControllerView
                    )
                }
            }
        }
        //-- Check Preference here
        if (prefControllerVisibility == null || !prefControllerVisibility.equals("1")) {
            // Visibility rules: "1" always shows; "2" shows only while music is active; anything
            // else, or no audio manager, hides. For example, "2" with music stopped hides both
            // controllers, and the same preference with music playing shows them.
            if (audioManager != null) {
                if (audioManager!!.isMusicActive) {
                    if (prefControllerVisibility != null && prefControllerVisibility.equals("2")) {
                        showControllerView()
                    } else {
                        hideControllerView()
                    }
                } else {
                    hideControllerView()
                }
            } else {
                hideControllerView()
            }
        } else {
            showControllerView()
        }

        // No stored song name overrides the preference above and hides both controllers.
        if (AppController.SONG_NAME == null) {
            hideControllerView()
        }

        // Any failure attaching the seek listeners is printed, so initialisation continues.
        try {
            setListeners()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An active Cast session with a remote media client hides the local controllers whatever
        // the preference says.
        if (AppController.isGooglePlayServicesAvailable(this@AlbumSongsActivity)) {
            if (CastContext.getSharedInstance(applicationContext).sessionManager.currentCastSession != null) {
                if (CastContext.getSharedInstance(applicationContext).sessionManager.currentCastSession!!.remoteMediaClient != null) {
                    hideControllerView()
                }
            }
        }

        // Only the icons follow isMusicActive here. Click listeners stay as set earlier, or as
        // left by the receivers.
        if (audioManager != null) {
            if (audioManager!!.isMusicActive) {
                asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
                basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
                nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_pause)
            } else {
                asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
                nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            }
        } else {
            asButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            basButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
            nButtonPlayPause!!.setBackgroundResource(android.R.drawable.ic_media_play)
        }
    }

    /**
     * The offline adapter passes offline_state to appPlayPauseClick, and any other adapter,
     * including none, passes pause_state. The button and its progress bar go along so the helper
     * can update them.
     */
    private fun buttonPlayPauseClick(buttonPlayPause: Button?, progressBar: ProgressBar?) {
        if (AppController.ADAPTER != null && AppController.ADAPTER == getString(R.string.offline_adapter_key)) {
            AppController.appPlayPauseClick(
                this@AlbumSongsActivity, buttonPlayPause, progressBar,
                getString(R.string.offline_state), albumSongsLayout
            )
        } else {
            AppController.appPlayPauseClick(
                this@AlbumSongsActivity, buttonPlayPause, progressBar,
                getString(R.string.pause_state), albumSongsLayout
            )
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The play/pause ids all go to AppController.playPauseClick. Only the forward and
            // rewind buttons set this activity as their listener in this class.
            R.id.btnPlayPause, R.id.b_btnPlayPause, R.id.bs_btnPlayPause -> AppController.playPauseClick(this@AlbumSongsActivity)
            // When no music is active, playback is started first, and the next request is posted
            // 2000 ms later on AppController.handler rather than sent at once. When music is
            // active, next is sent straight away.
            R.id.forward, R.id.b_forward -> if (audioManager != null && !audioManager!!.isMusicActive) {
                AppController.playPauseClick(this@AlbumSongsActivity)
                AppController.handler.postDelayed({ AppController.nextMediaIntentService(this@AlbumSongsActivity) }, 2000)
            } else {
                AppController.nextMediaIntentService(this@AlbumSongsActivity)
            }
            // Rewind follows the same pattern as forward, using prevMediaIntentService.
            R.id.rewind, R.id.b_rewind -> {
                if (audioManager != null && !audioManager!!.isMusicActive) {
                    AppController.playPauseClick(this@AlbumSongsActivity)
                    AppController.handler.postDelayed({ AppController.prevMediaIntentService(this@AlbumSongsActivity) }, 2000)
                } else {
                    AppController.prevMediaIntentService(this@AlbumSongsActivity)
                }
            }
        }
    }

    /**
     * Only the mini and now-playing seek bars report to onProgressChanged; the bottom-sheet seek
     * bar gets no listener here.
     */
    private fun setListeners() {
        asSeekBar!!.setOnSeekBarChangeListener(this)
        nSeekBar!!.setOnSeekBarChangeListener(this)
    }

    /**
     * Touch start is ignored; seeks are sent from onProgressChanged on every user-driven change.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // DO NOTHING
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // DO NOTHING
    }

    /**
     * Only changes made by the user are sent, so the setProgress calls in updateUI do not echo
     * back to the service. The position is put on the shared AppController.seekBarIntent under
     * seekpos and broadcast.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val seekPos = seekBar!!.getProgress()
            AppController.seekBarIntent!!.putExtra(getString(R.string.seekpos), seekPos)
            sendBroadcast(AppController.seekBarIntent)
        }
    }

    /**
     * Hides both controller containers. The now-playing panel and the ad view are left as they
     * are.
     */
    private fun hideControllerView() {
        asControllerView.setVisibility(View.GONE)
        basControllerView.setVisibility(View.GONE)
    }

    /**
     * Shows one controller according to prefUseBSController, but only if the visibility preference
     * is "1" or "2" and there is either a stored song name or active music. For example,
     * preference "2", bottom sheet on and a song name set give a visible sheet and a hidden mini
     * card.
     */
    private fun showControllerView() {
        //-- Preference check on options here
        if (prefControllerVisibility == null || !prefControllerVisibility.equals("1")) {
            // Neither "1" nor "2", so both containers are hidden and nothing else is changed.
            if (prefControllerVisibility == null || !prefControllerVisibility.equals("2")) {
                hideControllerView()
                return
            }
        }

        // Both message views are hidden before the song check, so a controller is never shown with
        // a stale message over it.
        controllerMessage!!.setVisibility(View.GONE)
        bsControllerMessage!!.setVisibility(View.GONE)

        // With no song and no active music, the method returns after hiding the messages and
        // leaves the container visibility unchanged.
        if (AppController.SONG_NAME == null && (audioManager == null || !audioManager!!.isMusicActive)) {
            return
        }

        // In each branch the chosen controller's items are made visible one by one, since
        // hideControllerViewItems may have hidden them individually.
        if (prefUseBSController) {
            basControllerView.setVisibility(View.VISIBLE)
            asControllerView.setVisibility(View.GONE)
            AppController.basSeekBar!!.setVisibility(View.VISIBLE)
            basTrackTitle!!.setVisibility(View.VISIBLE)
            basTrackArtist!!.setVisibility(View.VISIBLE)
            basAlbumImageController!!.setVisibility(View.VISIBLE)
            basTrackLength!!.setVisibility(View.VISIBLE)
            basButtonPlayPause!!.setVisibility(View.VISIBLE)

            // The now-playing play button is made visible only in the bottom-sheet branch.
            nButtonPlayPause!!.setVisibility(View.VISIBLE)
        } else {
            basControllerView.setVisibility(View.GONE)
            asControllerView.setVisibility(View.VISIBLE)
            asSeekBar!!.setVisibility(View.VISIBLE)
            asTrackTitle!!.setVisibility(View.VISIBLE)
            asAlbumImageController!!.setVisibility(View.VISIBLE)
            asTrackDuration!!.setVisibility(View.VISIBLE)
            asTrackLength!!.setVisibility(View.VISIBLE)
            asButtonPlayPause!!.setVisibility(View.VISIBLE)
        }

    }

    /**
     * Hides the individual items of both controllers and their progress bars but not the
     * containers. A non-empty message then appears in both message views and hides the ad; an
     * empty message leaves everything hidden.
     */
    private fun hideControllerViewItems(message: String) {
        //-- for mini controller
        asSeekBar!!.setVisibility(View.GONE)
        asButtonPlayPause!!.setVisibility(View.GONE)
        asTrackTitle!!.setVisibility(View.GONE)
        asTrackDuration!!.setVisibility(View.GONE)
        asTrackLength!!.setVisibility(View.GONE)
        asAlbumImageController!!.setVisibility(View.GONE)
        controllerProgressBar!!.setVisibility(View.GONE)
        controllerMessage!!.setVisibility(View.GONE)
        bsControllerMessage!!.setVisibility(View.GONE)
        //-- for bottom sheet controller
        AppController.basSeekBar!!.setVisibility(View.GONE)
        basAlbumImageController!!.setVisibility(View.GONE)
        basTrackTitle!!.setVisibility(View.GONE)
        basTrackArtist!!.setVisibility(View.GONE)
        basTrackLength!!.setVisibility(View.GONE)
        basButtonPlayPause!!.setVisibility(View.GONE)
        basControllerProgressBar!!.setVisibility(View.GONE)
        //-- show controller message here
        if (message != "") {
            // The same text goes to the mini card and the bottom sheet, so whichever controller is
            // visible shows the message.
            controllerMessage!!.setText(message)
            controllerMessage!!.setVisibility(View.VISIBLE)
            // Selecting the TextView is what lets a marquee-ellipsized text scroll; the selected
            // state has no other visible effect.
            controllerMessage!!.setSelected(true)

            bsControllerMessage!!.setText(message)
            bsControllerMessage!!.setSelected(true)
            bsControllerMessage!!.setVisibility(View.VISIBLE)

            // The ad is hidden only when a message is actually shown.
            mAdView.setVisibility(View.GONE)
        }
    }

    /**
     * Toggles only the fragment list progress bars, through their static fields; the controller
     * bars are handled by updateUI and resetReceiver.
     */
    private fun showPD(bufferIntent: Intent) {
        // A broadcast without the buffering_intent extra reads as 0 and so counts as buffering.
        val bufferIntentKey = bufferIntent.getIntExtra(getString(R.string.buffering_intent), 0)

        // Values other than 0 and 1 fall through the when and change nothing, not even the load
        // counter.
        when (bufferIntentKey) {
            // Buffering shows every fragment bar that exists. Resetting the load counter makes the
            // next ten progress updates run updateUI's refresh block again.
            0 -> {
                //-- show progress bar if buffering
                if (ArtistAlbumsFragment.abProgressBar != null) {
                    ArtistAlbumsFragment.abProgressBar!!.setVisibility(View.VISIBLE)
                }
                if (PlaylistAlbumsFragment.paProgressBar != null) {
                    PlaylistAlbumsFragment.paProgressBar!!.setVisibility(View.VISIBLE)
                }
                if (PlaylistSongsFragment.psProgressBar != null) {
                    PlaylistSongsFragment.psProgressBar!!.setVisibility(View.VISIBLE)
                }
                if (ProfilePlaylistFragment.ppProgressBar != null) {
                    ProfilePlaylistFragment.ppProgressBar!!.setVisibility(View.VISIBLE)
                }
                if (SearchFragment.sProgressBar != null) {
                    SearchFragment.sProgressBar!!.setVisibility(View.VISIBLE)
                }
                if (SongListFragment.slProgressBar != null) {
                    SongListFragment.slProgressBar!!.setVisibility(View.VISIBLE)
                }
                //-- set the preference here
                AppController.prefs.resetBSLoadCount()
            }
            // Buffering finished hides the same bars and resets the counter in the same way.
            1 -> {
                //-- hide progress bar if not buffering
                if (ArtistAlbumsFragment.abProgressBar != null) {
                    ArtistAlbumsFragment.abProgressBar!!.setVisibility(View.GONE)
                }
                if (PlaylistAlbumsFragment.paProgressBar != null) {
                    PlaylistAlbumsFragment.paProgressBar!!.setVisibility(View.GONE)
                }
                if (PlaylistSongsFragment.psProgressBar != null) {
                    PlaylistSongsFragment.psProgressBar!!.setVisibility(View.GONE)
                }
                if (ProfilePlaylistFragment.ppProgressBar != null) {
                    ProfilePlaylistFragment.ppProgressBar!!.setVisibility(View.GONE)
                }
                if (SearchFragment.sProgressBar != null) {
                    SearchFragment.sProgressBar!!.setVisibility(View.GONE)
                }
                if (SongListFragment.slProgressBar != null) {
                    SongListFragment.slProgressBar!!.setVisibility(View.GONE)
                }
                AppController.prefs.resetBSLoadCount()
            }
        }
    }

    // save fragment type before screen rotation
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves only a tag string under content: the ProfilePlaylistFragment tag when that
        // fragment is hosted, otherwise the SongListFragment tag, including when no fragment was
        // ever installed.
        if (this::contentFragment.isInitialized && contentFragment is ProfilePlaylistFragment) {
            outState.putString("content", "ProfilePlaylistFragment:")
        } else {
            outState.putString("content", "SongListFragment:")
        }
        // Keys are added before super is called so they are part of the saved bundle.
        super.onSaveInstanceState(outState)
    }

    private fun showIntroductoryOverlay() {
        // An overlay already on screen is removed first, so repeated Cast state changes do not
        // stack overlays.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay!!.remove()
        }
        if (mMediaRouterButton != null) {
            // Nothing is built when the Cast menu item is hidden or was never created.
            if (mMediaRouterButton!!.isVisible) {
                // Handler() binds to the calling thread's looper, and this method is called from
                // main-thread callbacks. Building and showing is therefore posted to run after the
                // current callback returns.
                Handler().post {
                    // setSingleTime asks the Cast library to show this overlay only once.
                    // Dismissal clears the field so a later call starts fresh.
                    mIntroductoryOverlay = IntroductoryOverlay.Builder(
                        this@AlbumSongsActivity, mMediaRouterButton!!
                    ).setTitleText(getString(R.string.cast_intro_text)).setOverlayColor(R.color.colorAccent)
                        .setSingleTime()
                        .setOnOverlayDismissedListener { mIntroductoryOverlay = null }
                        .build()
                    mIntroductoryOverlay!!.show()
                }
            }
        }
    }


    /**
     * Re-reads the audio manager and both preferences so settings changed elsewhere take effect.
     * Registration is repeated, but the flags make it a no-op for receivers already registered.
     * super.onResume runs last, after all of this.
     */
    override fun onResume() {
        //-- get state of db playing
        AppController.getDBPlaying
        //-- get the state of controller visibility here
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prefControllerVisibility = AppController.defaultPrefs.getString(getString(R.string.key_controller_visibility))
        prefUseBSController = AppController.defaultPrefs.getBooleanTrue(getString(R.string.key_use_bottom_sheet_controller))

        // AppController.prefResumeMethod receives this activity before the receivers and views are
        // set up again.
        AppController.prefResumeMethod(this)
        registerReceivers()
        // This activity becomes the target for connectivity callbacks, which go to
        // onNetworkConnectionChanged.
        ConnectivityReceiver.connectivityReceiverListener = this
        AppController.showOfflineSnack(albumSongsLayout)
        // Resetting the load counter lets the first ten progress updates after a resume refresh
        // the adapters and the now-playing list.
        AppController.prefs.resetBSLoadCount()
        // Views are rebuilt on every resume, so icons and visibility reflect the current audio
        // state rather than what they showed before the pause.
        initializeViews()

        // -- When no music is active, show the stored controller message if there is one
        if (audioManager != null) {
            // A stored message is applied only when no music is active; during playback the next
            // updateUI applies it anyway.
            if (!audioManager!!.isMusicActive) {
                //-- get the preference for controller message here
                val controllerMessageText = AppController.prefs.getString(getString(R.string.controller_message))
                //-- check preference here
                if (controllerMessageText != "") {
                    hideControllerViewItems(controllerMessageText)
                }
            }
        }
        super.onResume()
    }

    /**
     * Looks up a finished download by id and reacts to its status. On success the id is dropped
     * from downloadTrackList. On failure the reason is mapped to a message string and a long toast
     * is shown for app-started downloads. The cursor is closed on every path.
     */
    private fun checkDownloadStatus(intent: Intent) {
        val query = DownloadManager.Query()

        // A missing id reads as -1. The download-complete action fires for failed as well as
        // successful downloads, which is why both statuses are handled below.
        val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

        query.setFilterById(downloadID)
        val c = AppController.downloadManager.query(query)
        // An empty cursor, as when no download has this id, skips straight to close.
        if (c.moveToFirst()) {
            val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = c.getInt(columnIndex)
            val columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON)
            val reason = c.getInt(columnReason)
            val columnDescription = c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)
            val description = c.getString(columnDescription)
            // Starts empty, so a failure reason not listed below still gives a toast ending in
            // Download FAILED: with no text after it.
            var errorMessage = ""

            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    //-- remove downloaded track here if downloadTrackList not empty
                    if (!AppController.downloadTrackList!!.isEmpty()) {
                        // Each finished track is removed by its download id. For example, an album
                        // queued as ids 7, 8 and 9 empties the list only when the last of the
                        // three succeeds.
                        AppController.downloadTrackList!!.remove(downloadID)
                    }
                    // The completion toast needs both an empty list and a description equal to
                    // album_download_desc, so the last song of a single-song download shows no
                    // album toast.
                    if (AppController.downloadTrackList!!.isEmpty() && description == getString(R.string.album_download_desc)) {
                        //-- show toast to finish download if empty downloadTrackList
                        AppController.showToastShort(AppController.appContext, getString(R.string.album_download_complete))
                    }
                }
                DownloadManager.STATUS_FAILED -> {
                    when (reason) {
                        DownloadManager.ERROR_CANNOT_RESUME -> errorMessage = getString(R.string.ERROR_CANNOT_RESUME)
                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> errorMessage = getString(R.string.ERROR_DEVICE_NOT_FOUND)
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> errorMessage = getString(R.string.ERROR_FILE_ALREADY_EXISTS)
                        DownloadManager.ERROR_FILE_ERROR -> errorMessage = getString(R.string.ERROR_FILE_ERROR)
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> errorMessage = getString(R.string.ERROR_HTTP_DATA_ERROR)
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> errorMessage = getString(R.string.ERROR_INSUFFICIENT_SPACE)
                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> errorMessage = getString(R.string.ERROR_TOO_MANY_REDIRECTS)
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> errorMessage = getString(R.string.ERROR_UNHANDLED_HTTP_CODE)
                        DownloadManager.ERROR_UNKNOWN -> errorMessage = getString(R.string.ERROR_UNKNOWN)
                    }
                    // Success matches album_download_desc by equality, but failure matches the
                    // album and image descriptions with contains. A failure toast is shown only
                    // for song, album or image downloads.
                    if (description == getString(R.string.song_download_desc) || description.contains(getString(R.string.album_download_desc)) || description.contains(getString(R.string.image_download_desc))) {
                        AppController.showToastLong(
                            this@AlbumSongsActivity,
                            getString(R.string.app_name) + " Download FAILED: " + errorMessage
                        )
                    }
                }
            }
        }
        // Closed after both the found and the not-found paths.
        c.close()
    }

    private fun registerReceivers() {
        // Register broadcast receiver
        if (!mBufferBroadcastIsRegistered) {
            // The app's own actions are registered as not exported, so these receivers get only
            // broadcasts sent from within this app.
            ContextCompat.registerReceiver(this, broadcastBufferReceiver, IntentFilter("theplug.broadcastbuffer"), ContextCompat.RECEIVER_NOT_EXPORTED)
            mBufferBroadcastIsRegistered = true
        }
        // Register broadcast receiver
        if (!seekBarUIBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, uiBroadcastReceiver, IntentFilter("theplug.seekprogress"), ContextCompat.RECEIVER_NOT_EXPORTED)
            seekBarUIBroadcastIsRegistered = true
        }
        if (!pauseBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, pauseReceiver, IntentFilter("theplug.action.pause"), ContextCompat.RECEIVER_NOT_EXPORTED)
            pauseBroadcastIsRegistered = true
        }
        if (!playBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, playReceiver, IntentFilter("theplug.action.play"), ContextCompat.RECEIVER_NOT_EXPORTED)
            playBroadcastIsRegistered = true
        }
        if (!nextBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, nextReceiver, IntentFilter("theplug.action.next"), ContextCompat.RECEIVER_NOT_EXPORTED)
            nextBroadcastIsRegistered = true
        }
        if (!prevBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, prevReceiver, IntentFilter("theplug.action.prev"), ContextCompat.RECEIVER_NOT_EXPORTED)
            prevBroadcastIsRegistered = true
        }
        if (!repeatBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, repeatReceiver, IntentFilter("theplug.repeatbroadcastaction"), ContextCompat.RECEIVER_NOT_EXPORTED)
            repeatBroadcastIsRegistered = true
        }
        if (!resetBroadcastIsRegistered) {
            ContextCompat.registerReceiver(this, resetReceiver, IntentFilter("theplug.action.reset"), ContextCompat.RECEIVER_NOT_EXPORTED)
            resetBroadcastIsRegistered = true
        }
        if (!receiverDownloadCompleteIsRegistered) {
            // DownloadManager sends this action as a system broadcast, so no export flag is passed
            // here.
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            receiverDownloadCompleteIsRegistered = true
        }
    }

    private fun unregisterReceivers() {
        // Unregister broadcast listeners
        if (mBufferBroadcastIsRegistered) {
            // Each receiver is unregistered in its own try, so one failure does not stop the rest.
            // A flag is cleared only after its unregister succeeds.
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
     * Refreshes the five static list adapters that exist. runOnUiThread runs the refresh at once
     * when already on the UI thread and posts it otherwise.
     */
    fun notifyAdapter() {
        if (SongListFragment.songListAdapter != null) {
            runOnUiThread { SongListFragment.songListAdapter!!.notifyDataSetChanged() }
        }
        if (ProfilePlaylistFragment.profilePlayListAdapter != null) {
            runOnUiThread { ProfilePlaylistFragment.profilePlayListAdapter!!.notifyDataSetChanged() }
        }
        if (SearchFragment.searchListAdapter != null) {
            runOnUiThread { SearchFragment.searchListAdapter!!.notifyDataSetChanged() }
        }
        if (PlaylistSongsFragment.playlistSongsAdapter != null) {
            runOnUiThread { PlaylistSongsFragment.playlistSongsAdapter!!.notifyDataSetChanged() }
        }
        if (PlaylistAlbumsFragment.playlistAlbumsAdapter != null) {
            runOnUiThread { PlaylistAlbumsFragment.playlistAlbumsAdapter!!.notifyDataSetChanged() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Receivers are unregistered after super.onDestroy, and the Cast listeners are then
        // removed under a Play services check.
        unregisterReceivers()

        if (AppController.isGooglePlayServicesAvailable(this@AlbumSongsActivity)) {
            // Remove listeners on activity finished so that they are added back when the context is recreated.
            CastContext.getSharedInstance(this).removeCastStateListener(this)
            val mSessionManager = CastContext.getSharedInstance(this).sessionManager
            mSessionManager.removeSessionManagerListener(this)
        }
    }

    //--------------------------------------------------------------------------------------
    // Method used to show what's new message in footer
    // ----------------------------------------------------------------------------------------
    private fun getFooterMessageTask() {
        // prepare the Request here
        val requestString = Response.Listener<String> { response ->

            ThePlugLog.i(ABS_TAG, "getFooterMessageTask RESPONSE: $response")

            // A null or empty response is ignored, and the stored message and controllers stay as
            // they were.
            if (response == null || response.length <= 0) {
                // DO NOTHING
            } else {
                try {
                    // Both success and error are read as strings and parsed as ints. A missing key
                    // throws JSONException, which the catch below prints.
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    val error = jsonObject.getString("error")
                    if (Integer.parseInt(success) == 1) {
                        //-- get controller message here
                        val controllerMessage = jsonObject.getJSONObject(getString(R.string.notification)).getString(getString(R.string.notification_controller))
                        // The stored message is read before the new one is compared with it.
                        val controllerMessagePref = AppController.prefs.getString(getString(R.string.controller_message))

                        //-- show and hide here
                        if (controllerMessage != "") {
                            // A non-empty server message hides the controller items, shows the
                            // message and is stored, so updateUI and onResume keep applying it.
                            hideControllerViewItems(controllerMessage)

                            AppController.prefs.putString(getString(R.string.controller_message), controllerMessage)
                        } else if (controllerMessagePref != controllerMessage) {
                            // An empty message replaces a different stored one, so the old message
                            // stops being applied. For example, a stored New album out is cleared
                            // when the server sends an empty string.
                            AppController.prefs.putString(getString(R.string.controller_message), controllerMessage)
                        }

                        //-- if the message is blank disable it here
                        if (controllerMessage == "") {
                            //-- show and enable controller view here
                            showControllerView()
                        }
                    } else if (Integer.parseInt(error) == 1) {
                        // An error flag of 1 is only logged. When neither flag is 1, nothing
                        // happens.
                        ThePlugLog.d(ABS_TAG, "GetFooterMessageTask Error getting footer message")
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        // Network or server errors are only printed, and the controller state is left unchanged.
        val requestError = Response.ErrorListener { error -> error.printStackTrace() }

        // add request to request queue here
        val postRequest = object : StringRequest(
            Request.Method.POST, AppController.URL_FOOTER_MESSAGE, requestString, requestError
        ) {}
        // The POST carries no body parameters, since the anonymous StringRequest overrides
        // nothing. Volley delivers the listener on the main thread, so the view changes in it run
        // there.
        AppController.appInstance.addToRequestQueue(postRequest)
    }

    override fun onCastStateChanged(newState: Int) {
        // Any Cast state other than no devices available tries the overlay, which needs the menu
        // item from onCreateOptionsMenu.
        if (newState != CastState.NO_DEVICES_AVAILABLE) {
            if (AppController.isGooglePlayServicesAvailable(this)) {
                showIntroductoryOverlay()
            }
        }
    }

    /**
     * When a Cast session ends, local controllers are shown again, subject to showControllerView's
     * own checks.
     */
    override fun onSessionEnded(session: Session, error: Int) {
        showControllerView()
    }

    /**
     * Intermediate session events need no change to the screen.
     */
    override fun onSessionEnding(session: Session) {

    }

    override fun onSessionResumeFailed(session: Session, error: Int) {

    }

    /**
     * A resumed Cast session hides the local controllers, just as a new one does.
     */
    override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
        hideControllerView()
    }

    override fun onSessionResuming(session: Session, sessionId: String) {

    }

    /**
     * A session that failed to start leaves playback local, so the controllers are shown.
     */
    override fun onSessionStartFailed(session: Session, error: Int) {
        showControllerView()
    }

    override fun onSessionStarted(session: Session, sessionId: String) {
        // The field is refreshed here, while the controller checks below read the session manager
        // again through CastContext.
        mSessionManager = CastContext.getSharedInstance(this).sessionManager
        if (AppController.isGooglePlayServicesAvailable(this)) {
            if (CastContext.getSharedInstance(applicationContext).sessionManager.currentCastSession != null) {
                if (CastContext.getSharedInstance(applicationContext).sessionManager.currentCastSession!!.remoteMediaClient != null) {
                    hideControllerView()
                    // Offline-adapter tracks cannot be cast, so the user gets a yellow snack once
                    // the controllers are hidden.
                    if (AppController.service_Adapter != null && AppController.service_Adapter!!.equals(
                            getString(R.string.offline_adapter_key)
                        )
                    ) {
                        AppController.showSnack(
                            albumSongsLayout, getString(R.string.cannot_cast_offline_song), Color.YELLOW
                        )
                    }
                }
            }
        }
    }

    override fun onSessionStarting(session: Session) {

    }

    override fun onSessionSuspended(session: Session, reason: Int) {

    }

    // Callback for the result from requesting permissions.
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<String>, theGrantResults: IntArray) {
        // Each request code triggers its deferred action from the AppController app_ statics saved
        // before the permission prompt. 105 and 107 both download the album image.
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)

        ThePlugLog.e(ABS_TAG, "onRequestPermissionsResult Code: $requestCode")

        // An empty result array, as when the request was interrupted, ends the method without
        // acting or warning.
        if (theGrantResults.isEmpty()) {
            return
        }

        // Only the first grant result is checked, whatever the number of permissions requested.
        if (theGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 105) {
                AppController.downloadAlbumImage(
                    AppController.app_Album_Name, AppController.app_Artist_Name,
                    AppController.app_Album_ImageURL
                )
            }
            if (requestCode == 106) {
                AppController.downloadTrack(
                    AppController.app_Link.toString(),
                    AppController.app_Track_Num, AppController.app_Track_Name.toString(),
                    AppController.app_Album_Name, AppController.app_Artist_Name,
                    AppController.app_Album_ID, AppController.app_Song_ID
                )
            }
            if (requestCode == 107) {
                AppController.downloadAlbumImage(
                    AppController.app_Album_Name, AppController.app_Artist_Name,
                    AppController.app_Album_ImageURL
                )
            }
            if (requestCode == 103) {
                ProfilePlaylistFragment.cameraIntent(this@AlbumSongsActivity)
            }
            if (requestCode == 104) {
                ProfilePlaylistFragment.galleryIntent(this@AlbumSongsActivity)
            }
            // For this code the service is restarted through stopStartService only while music is
            // active; otherwise the grant changes nothing.
            if (requestCode == 108) {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (audioManager.isMusicActive) {
                    AppController.stopStartService(this@AlbumSongsActivity)
                }
            }
            if (requestCode == 110) {
                AppController.keepOffline(
                    this@AlbumSongsActivity, AppController.app_Track_ID,
                    AppController.app_Link
                )
            }
        } else {
            // On a denial, the user is sent to the app settings only when isUserCheckNeverAskAgain
            // reports that the prompt can no longer be shown.
            if (AppController.isUserCheckNeverAskAgain(this@AlbumSongsActivity)) {
                AppController.showToastLong(this@AlbumSongsActivity, getString(R.string.storage_permission_denied_enable))
                ThePlugLog.e(ABS_TAG, getString(R.string.storage_permission_denied_enable))
                AppController.launchAppSettings(this@AlbumSongsActivity, this.packageName)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // super runs first so any fragment-level handling happens before the routing below.
        super.onActivityResult(requestCode, resultCode, intent)

        // Results go to the ProfilePlaylistFragment hosted here. 112 handles a gallery pick and
        // 111 a camera capture, and only when the result is RESULT_OK.
        val profilePlaylistFragment = supportFragmentManager.findFragmentByTag("ProfilePlaylistFragment:") as ProfilePlaylistFragment?

        if (resultCode == RESULT_OK) {
            if (requestCode == 112) {
                // The ?. call does nothing when no fragment is registered under this tag, as when
                // switchContent installed a different fragment.
                profilePlaylistFragment?.onSelectFromGalleryResult(this@AlbumSongsActivity, intent)
            }
            if (requestCode == 111) {
                profilePlaylistFragment?.onCaptureImageResult(intent)
            }
            // A cache-delete result is only logged.
            if (requestCode == AppController.REQUEST_DELETE_CACHE) {
                ThePlugLog.e(ABS_TAG, getString(R.string.cache_audio_deleted))
            }
        }
    }
}
