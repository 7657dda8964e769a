/*
 * Loads one user playlist's songs from the server and shows them in a list under a header with
 * cover art, artist avatar, song count and total length. onViewCreated reads the playlist from its
 * arguments and then from the activity's intent extras. It then posts cGetPlaylistsThread, which
 * starts a WorkerThread; that thread posts back to AppController.handler to call getSongsPlaylist,
 * and the Volley response builds the song list and the adapter. errorFLAG links failed loads to a
 * refetch when the network returns. The adapter and progress bar live in the companion object, so
 * every instance shares them. onResume registers the progress-broadcast receiver and the
 * connectivity listener; onPause and onDestroy release them.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.Constant
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.adapter.PlaylistSongsAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException

/**
 * Implements swipe-to-refresh and connectivity callbacks; connectivity changes reach this instance
 * only while onResume has made it ConnectivityReceiver's static listener.
 */
class PlaylistSongsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
    ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Starts empty so the isEmpty checks in showNetworkMessage and the error listener read
     * "nothing loaded yet". Each non-empty response replaces it with a fresh list. In this file it
     * is never set to null.
     */
    var songsPlaylist: ArrayList<Song>? = ArrayList()
    /**
     * Filled in onViewCreated from the fragment arguments or the activity extras; Bundle.getInt
     * returns 0 when the key is absent.
     */
    private var playlistID = 0
    private var playlistName: String? = null
    private var playlistImage: String? = null
    /**
     * The playlistAlbum* fields and playlistArtistID copy the first song of the latest response.
     * getPlaylistImage and the deferred call in updateUI read them. In this file PLAYLIST_LOADED
     * is only set right after these fields are filled, so those !! reads follow a successful load.
     */
    private var playlistAlbumArtist: String? = null
    private var playlistAlbumFile: String? = null
    private var playlistAlbumYear: String? = null
    private var playlistAlbumGenre: String? = null
    private var playlistAlbumNdisc = 0
    private var playlistAlbumID = 0
    private var playlistAlbumName: String? = null
    private var playlistAlbumImageURL: String? = null
    private var playlistAlbumLength = 0
    private var playlistPosition = 0
    private var playlistArtistID = 0
    private var playlistItemCount = 0
    /**
     * The host activity's intent extras. onViewCreated reads the playlist from them, and onResume
     * logs them and uses them to choose the toolbar title.
     */
    private var extras: Bundle? = null
    private var songAlbumImage: ImageView? = null
    private var adAlbumImage: ImageView? = null
    private var adShufflePlay: ImageView? = null
    private var adDownload: ImageView? = null
    private var adArtist: TextView? = null
    private var adLayout: RelativeLayout? = null
    private var adAlbumdetails: TextView? = null
    private var buttonRepeat: Button? = null
    var songsPlaylistView: RecyclerView? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var refreshLayout: RelativeLayout? = null
    private var refreshTV: TextView? = null
    private var refreshImage: ImageView? = null
    /**
     * Only one worker is kept: getPlaylistsThread quits the previous one before creating the next,
     * and onDestroy quits the last one.
     */
    private var fragmentSongsPlaylistWorkerThread: WorkerThread? = null
    /**
     * Set by every failed load and when the network drops. showNetworkMessage uses it so a
     * reconnect refetches only after a failure and only while the list is still empty.
     */
    private var errorFLAG = false
    private var noSongPlaylistHint: TextView? = null
    var toolbar: Toolbar? = null
    /**
     * Keeps onPause and onResume from unregistering a receiver twice or registering it twice.
     */
    private var seekBarUIBroadcastIsRegistered = false
    private var songsPlaylistSwipeRefreshLayout: SwipeRefreshLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_playlist_songs, container, false)
    }

    /**
     * Wires up the views, works out which playlist to show, and schedules the first load. The load
     * runs later through the swipe layout's post.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setting the custom toolbar
        toolbar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        // The host must be an AppCompatActivity with a support action bar; the cast and the !!
        // throw otherwise.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        // Stored in the companion object, so the request callbacks toggle the bar of whichever
        // instance most recently created its view.
        psProgressBar = view.findViewById(R.id.progress_bar)
        songAlbumImage = view.findViewById(R.id.headerImg)
        adDownload = view.findViewById(R.id.downloadImg)
        // The download icon is never shown for playlists.
        adDownload!!.visibility = View.GONE
        adLayout = view.findViewById(R.id.albumDetailsLayout) // for Album Details Layout
        adAlbumImage = view.findViewById(R.id.albumDetailsImage)
        adShufflePlay = view.findViewById(R.id.shufflePlay)

        // Setup layout for the artist
        adArtist = view.findViewById(R.id.artistTitle) // Temp Artist box
        adAlbumdetails = view.findViewById(R.id.albumDetails) // for Album Details Layout

        // Initializing a new Bundle and getting the passed intent extras via Bundle or a standard Intent
        extras = requireActivity().intent.extras
        val bundle = getArguments()
        // Arguments are applied first and intent extras second, so when both are present the
        // extras win.
        if (bundle != null) {
            playlistID = bundle.getInt(getString(R.string.playlist_id))
            playlistName = bundle.getString(getString(R.string.playlist_name))
            playlistImage = bundle.getString(getString(R.string.playlist_image))
            playlistPosition = bundle.getInt(getString(R.string.pos))
        }
        if (extras != null) {
            playlistID = extras!!.getInt(getString(R.string.playlist_id)) // Playlist ID
            playlistName = extras!!.getString(getString(R.string.playlist_name)) // Playlist Name
            playlistImage = extras!!.getString(getString(R.string.playlist_image)) // Playlist Image
            playlistPosition = extras!!.getInt(getString(R.string.pos)) // Playlist Position
        }
        // Resetting the prefs.setBSLoadCount
        AppController.prefs.resetBSLoadCount()
        // Caching the playlist image
        playlistAlbumImageURL = AppController.baseAlbumImageUrl + playlistImage
        playlistAlbumImageURL = AppController.urlSpace.replace(playlistAlbumImageURL!!, "%20")
        AppController.getAppPlaylistImage(
            requireActivity().supportFragmentManager,
            playlistAlbumImageURL!!,
            songAlbumImage
        )
        // Looked up on the activity rather than on this view, so the host layout must contain this
        // SwipeRefreshLayout.
        songsPlaylistSwipeRefreshLayout =
            requireActivity().findViewById(R.id.playlist_song_fragment_SwipeRefresh)
        songsPlaylistSwipeRefreshLayout!!.setOnRefreshListener(this) // needed for refresh to work
        // Posting delays the first fetch until the message queue reaches it, which is after this
        // method returns.
        songsPlaylistSwipeRefreshLayout!!.post { cGetPlaylistsThread() }

        // Disabling the collapsing toolbar title
        val collapsingToolbarLayoutT = activity!!
            .findViewById<View>(R.id.collapsing_toolbar) as CollapsingToolbarLayout?
        collapsingToolbarLayoutT?.setTitleEnabled(false)

        // Setup layout for the artist, temp Artist box
        adArtist!!.text = playlistName // temp Artist box
        // The adapter lives in the companion object. Until this instance's first response replaces
        // it, a tap may shuffle the list left by an earlier instance; while it is null the tap
        // does nothing.
        adShufflePlay!!.setOnClickListener {
            if (playlistSongsAdapter != null) {
                playlistSongsAdapter!!.shufflePlay()
            }
        }

        // Get The Repeat Button
        buttonRepeat = view.findViewById(R.id.btnRepeat)
        AppController.setRepeatButtonState(activity!!, buttonRepeat)
        songsPlaylistView = view.findViewById(R.id.playlist_song_list)
        val artistsManager = LinearLayoutManager(activity)
        songsPlaylistView!!.layoutManager = artistsManager
        // Nested scrolling lets the list scroll together with the collapsing header; the flag is
        // only set on API 21 and up.
        if (songsPlaylistView != null && Build.VERSION.SDK_INT >= 21) {
            songsPlaylistView!!.isNestedScrollingEnabled = true
        }
        noSongPlaylistHint = view.findViewById(R.id.no_song_playlist_hint)
        // The empty-playlist hint and the retry panel start hidden. The failure branches of
        // getSongsPlaylist show them.
        noSongPlaylistHint!!.visibility = View.GONE
        refreshLayout =
            view.findViewById(R.id.refresh_playlist_song_layout)
        refreshLayout!!.visibility =
            View.GONE // set visibility (gone or visible) before setting to initial state
        refreshImage = view.findViewById(R.id.playlist_song_refresh_imgView)
        refreshTV = view.findViewById(R.id.playlist_song_retry_tv)

        // Listener
        refreshImage!!.setOnClickListener(View.OnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showToastShort(
                    requireActivity(), getString(R.string.network_a_must)
                )
            }
        })
        refreshTV!!.setOnClickListener(View.OnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showToastShort(
                    requireActivity(), getString(R.string.network_a_must)
                )
            }
        })
    }

    /**
     * Callback will be called when there is a change
     * in network connection
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Called by ConnectivityReceiver while this fragment is its registered listener.
        showNetworkMessage(isConnected)
    }

    /**
     * Show a snack message for network availability
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        AppController.showOfflineSnack(AlbumSongsActivity.albumSongsLayout)
        if (isConnected) {
            val message = AppController.appContext.getString(R.string.internet_plugged_in)
            ThePlugLog.v(PLAYLIST_SONGS_FRAG_TAG, message)
            // Refreshing when playlist songs is empty on start-up
            if (errorFLAG) {
                if (songsPlaylist!!.isEmpty()) {
                    errorFLAG = false
                    cGetPlaylistsThread()
                }
            }
        } else {
            val message = AppController.appContext.getString(R.string.internet_unplugged)
            ThePlugLog.v(PLAYLIST_SONGS_FRAG_TAG, message)
            // Marks the list for a refetch when the network comes back.
            errorFLAG = true
        }
    }

    /*
     * Get and Cache the playlist image into the content section
     */
    private fun getPlaylistImage(
        playlistAlbumID: Int, playlistAlbumName: String, playlistAlbumImageURL: String,
        playlistAlbumArtist: String, playlistAlbumFile: String, playlistAlbumYear: String, playlistAlbumGenre: String,
        playlistAlbumLength: Int, playlistAlbumNdisc: Int, playlistArtistID: Int
    ) {
        // Shows the header cover and makes it open AlbumSongsActivity with the first song's album
        // details in a bundle. It also loads the artist avatar, falling back to the album cover if
        // that fails. Each call replaces both click listeners, so they always carry the latest
        // album values passed in.
        if (songAlbumImage != null) {
            songAlbumImage!!.visibility = View.VISIBLE
            // onlyScaleDown keeps images smaller than 500x500 at their own size; larger ones are
            // reduced and centre-cropped.
            Picasso.get()
                .load(playlistAlbumImageURL)
                .resize(500, 500)
                .centerCrop()
                .onlyScaleDown()
                .into(songAlbumImage)
            songAlbumImage!!.setOnClickListener(View.OnClickListener {
                val i = Intent(
                    this@PlaylistSongsFragment.activity,
                    AlbumSongsActivity::class.java
                )
                val b = Bundle()
                b.putInt(getString(R.string.artist_id), playlistArtistID)
                b.putInt(getString(R.string.id), playlistAlbumID)
                b.putString(getString(R.string.album_name), playlistAlbumName)
                b.putString(getString(R.string.artist_name), playlistAlbumArtist)
                b.putString(getString(R.string.album_file), playlistAlbumFile)
                b.putString(getString(R.string.image_url), playlistAlbumImageURL)
                b.putString(getString(R.string.year), playlistAlbumYear)
                b.putString(getString(R.string.genre_name), playlistAlbumGenre)
                b.putInt(getString(R.string.album_length), playlistAlbumLength)
                b.putInt(getString(R.string.ndisc), playlistAlbumNdisc)
                // Puts plugging_key into the bundle with its own string as both key and value;
                // AlbumSongsActivity can check for this key.
                b.putString(
                    getString(R.string.plugging_key),
                    getString(R.string.plugging_key)
                ) // using plugging_key to load album from library
                i.putExtras(b)
                i.let {
                    this@PlaylistSongsFragment.requireActivity().startActivity(it)
                }
            })
            if (adAlbumImage != null) {
                adAlbumImage!!.visibility = View.VISIBLE
                // Get the artist image
                var artistImage = AppController.baseArtistImageUrl + playlistArtistID + ".jpg"
                artistImage = AppController.urlSpace.replace(artistImage, "%20")
                // Loaded at 50x50 with the launcher icon while loading and
                // AppController.monthImageResource on error; the callback below then tries the
                // album cover.
                Picasso.get()
                    .load(artistImage)
                    .resize(50, 50)
                    .centerCrop()
                    .onlyScaleDown()
                    .placeholder(R.mipmap.ic_launcher)
                    .error(AppController.monthImageResource)
                    .into(adAlbumImage, object : Callback {
                        override fun onSuccess() {}
                        override fun onError(e: Exception) {
                            // Falling back to the album image when the artist image fails to load
                            Picasso.get()
                                .load(playlistAlbumImageURL)
                                .resize(50, 50)
                                .centerCrop()
                                .onlyScaleDown()
                                .placeholder(R.mipmap.ic_launcher)
                                .error(AppController.monthImageResource)
                                .into(adAlbumImage)
                        }
                    })
                // Tapping the avatar hands the artist id and name to AppController.viewArtistAlbum
                // with the artist_album_key string.
                adAlbumImage!!.setOnClickListener { v ->
                    val a = requireActivity()
                    AppController.viewArtistAlbum(
                        a,
                        AlbumSongsActivity.albumSongsLayout, playlistArtistID,
                        playlistAlbumArtist, getString(R.string.artist_album_key), adAlbumImage
                    )
                }
            }
        }
    }

    /**
     * Refreshing playlist songs fragment on swipe
     */
    override fun onRefresh() {
        // While no adapter exists yet, a swipe does nothing except clear the spinner.
        if (playlistSongsAdapter != null) {
            // A refetch happens only when the list is empty and a network is up. In
            // every case the spinner is cleared at the end of this method, even right after a
            // refetch has started.
            if (playlistSongsAdapter!!.itemCount == 0 && AppController.isNetworkConnected()) {
                if (songsPlaylistSwipeRefreshLayout != null) {
                    songsPlaylistSwipeRefreshLayout!!.isRefreshing = true
                }
                // cGetPlaylistsThread returns at once. Its task later sets isRefreshing back to
                // true, so the spinner reappears after the line below clears it and stays until a
                // response or error listener clears it.
                cGetPlaylistsThread()
            }
        }
        if (songsPlaylistSwipeRefreshLayout != null) {
            songsPlaylistSwipeRefreshLayout!!.isRefreshing = false
        }
    }

    /**
     * Retry the connection by pressing the
     * refresh image or refresh text
     */
    private fun refreshGet() {
        // Used by both retry views. It calls cGetPlaylistsThread without checking errorFLAG or the
        // list size.
        cGetPlaylistsThread()
    }

    /**
     * Function - async to load the playlist songs
     */
    fun cGetPlaylistsThread(): Deferred<Unit> = GlobalScope.async {
        getPlaylistsThread()
    }

    /**
     * Quits any earlier worker, starts a new one, prepares its handler and posts the task, in that
     * order. The task only hands the real work to AppController.handler; the network call itself
     * is queued with Volley.
     */
    private fun getPlaylistsThread() {
        fragmentSongsPlaylistWorkerThread?.quit()
        fragmentSongsPlaylistWorkerThread =
            WorkerThread(PLAYLIST_SONGS_FRAG_TAG)
        val task = Runnable {
            // Call the method to fetch the playlist songs
            AppController.handler.post {
                if (songsPlaylistSwipeRefreshLayout != null) {
                    songsPlaylistSwipeRefreshLayout!!.isRefreshing = true
                }
                getSongsPlaylist(
                    requireActivity(),
                    AppController.USER_ID!!,
                    playlistID,
                    PLAYLIST_SONGS_FRAG_TAG
                )
            }
            AppController.handler.post { }
        }
        fragmentSongsPlaylistWorkerThread!!.start()
        fragmentSongsPlaylistWorkerThread!!.prepareHandler()
        fragmentSongsPlaylistWorkerThread!!.postTask(task)
    }

    /*
     * Function to get a list of the playlist songs using a Playlist ID
     */
    fun getSongsPlaylist(
        activity: Activity,
        user_id: String,
        playlist_id: Int?,
        key_value: String
    ) {
        // Shows the progress bar, hides the retry panel, then queues a form-encoded POST to
        // Constant.API_URL. The response listener handles three cases: a non-empty body, an empty
        // or null body, and a body that is not a JSON array. The error listener handles request
        // failures.
        psProgressBar!!.visibility = View.VISIBLE
        if (refreshLayout != null) {
            refreshLayout!!.visibility = View.GONE
        }
        val getSongsReq: StringRequest = object : StringRequest(
            Request.Method.POST, Constant.API_URL,
            Response.Listener<String?> { response ->
                ThePlugLog.i(PLAYLIST_SONGS_FRAG_TAG, "getSongsPlaylist RESPONSE: $response")
                // An empty or null body skips parsing and goes to the else branch further down.
                if (response != null && response.isNotEmpty()) {
                    errorFLAG = false
                    if (songsPlaylistSwipeRefreshLayout != null) {
                        songsPlaylistSwipeRefreshLayout!!.isRefreshing = false
                    }
                    psProgressBar!!.visibility = View.GONE
                    // A fresh list, so the previous adapter keeps its own list rather than one
                    // being refilled here.
                    songsPlaylist = ArrayList()
                    try {
                        // A body that is not a JSON array, or an element that is not an object,
                        // throws JSONException and lands in the catch below.
                        val jObj = JSONArray(response)
                        for (i in 0 until jObj.length()) {
                            val playlistJsonObject = jObj.getJSONObject(i)
                            val song = Song()
                            // optInt and optString return 0 and "" for missing or mismatched keys,
                            // so an incomplete song object is still added and does not throw.
                            song.id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.id)
                            )
                            song.name = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.name)
                            )
                            song.artist_name = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.artist_name)
                            )
                            song.length = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.length)
                            )
                            song.album_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.album_id)
                            )
                            song.num = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.num)
                            )
                            song.artist_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.artist_id)
                            )
                            song.filename = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.filename)
                            )
                            song.album_image = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.album_image)
                            )
                            song.position = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.pos)
                            )
                            song.genre_name = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.genre_name)
                            )
                            song.album_name = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.album_name)
                            )
                            song.album_file = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.album_file)
                            )
                            song.year = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.year)
                            )
                            song.album_length = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.album_length)
                            )
                            song.ndisc = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.ndisc)
                            )
                            song.playlist_user_id = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.playlist_user_id)
                            )
                            song.song_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.song_id)
                            )
                            song.created_at = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.created_at)
                            )
                            song.playlist_songs_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.playlist_songs_id)
                            )
                            song.playlist_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.playlist_id)
                            )
                            song.playlist_name = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.playlist_name)
                            )
                            song.item_count = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.item_count)
                            ) // playlist item count
                            song.playlist_type_id = playlistJsonObject.optInt(
                                AppController.appContext.getString(R.string.playlist_type_id)
                            )
                            song.playlist_created_at = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.playlist_created_at)
                            )
                            song.playlist_updated_at = playlistJsonObject.optString(
                                AppController.appContext.getString(R.string.playlist_updated_at)
                            )
                            songsPlaylist!!.add(song)

                            // Updating the user playlist image since getting the first playlist song
                            val playlist_image = AppController.prefs
                                .loadPlaylistImage(playlistID.toString())
                            if (playlist_image != null) {
                                if (playlist_image != songsPlaylist!![0].album_image) {
                                    AppController.prefs.storePlaylistImage(
                                        playlistID.toString(),
                                        songsPlaylist!![0].album_image
                                    )
                                    ThePlugLog.i(
                                        "AppController:",
                                        "PLAYLIST_PREF: SONG: Image not the same. UPDATING..."
                                    )
                                    // Set only when a stored image changes, not when one is stored
                                    // for the first time below.
                                    AppController.PLAYLIST_AMENDED = true
                                }
                            } else {
                                AppController.prefs.storePlaylistImage(
                                    playlistID.toString(),
                                    songsPlaylist!![0].album_image
                                )
                                ThePlugLog.i(
                                    "AppController:",
                                    "PLAYLIST_PREF: SONG: Image is NULL. ADDING..."
                                )
                            }
                        }

                        // Only carry out a fragment transaction if the fragment is currently added to its host
                        if (!isAdded) {
                            return@Listener
                        }
                        // Replaces the shared companion adapter, so it now belongs to this
                        // instance's list.
                        playlistSongsAdapter = PlaylistSongsAdapter(activity, songsPlaylist!!)
                        songsPlaylistView = requireActivity().findViewById(R.id.playlist_song_list)
                        if (songsPlaylistView != null) {
                            songsPlaylistView!!.adapter = playlistSongsAdapter
                        }
                        playlistSongsAdapter?.notifyDataSetChanged()
                        val am =
                            requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The first song supplies the header: album details, cover URL and artist
                        // id.
                        if (playlistSongsAdapter != null && playlistSongsAdapter!!.itemCount > 0) {
                            val d = playlistSongsAdapter!!.getItemAtPosition(0)

                            // Setting the playlist album details
                            playlistAlbumID = d.album_id
                            playlistAlbumName = d.album_name
                            playlistAlbumImageURL = AppController.baseAlbumImageUrl + d.album_image
                            playlistAlbumImageURL = AppController.urlSpace.replace(
                                playlistAlbumImageURL!!, "%20"
                            )
                            playlistAlbumArtist = d.artist_name
                            playlistAlbumFile = d.album_file
                            playlistAlbumYear = d.year
                            playlistAlbumGenre = d.genre_name
                            playlistAlbumLength = d.album_length
                            playlistAlbumNdisc = d.ndisc
                            playlistArtistID = d.artist_id

                            // Music player is active
                            if (am.isMusicActive) {
                                AppController.PLAYLIST_LOADED =
                                    true // playlist reloading after media player is active
                            } else {
                                // These !! reads hold because optString gives "" rather than null
                                // for missing keys.
                                getPlaylistImage(
                                    playlistAlbumID, playlistAlbumName!!,
                                    playlistAlbumImageURL!!, playlistAlbumArtist!!, playlistAlbumFile!!,
                                    playlistAlbumYear!!, playlistAlbumGenre!!, playlistAlbumLength,
                                    playlistAlbumNdisc, playlistArtistID
                                )
                            }

                            // Updating the user playlist count since getting the first playlist song
                            val latestDate = AppController.prefs
                                .getString(playlistID.toString())
                            ThePlugLog.i(
                                "AppController:",
                                "PLAYLIST_PREF: SONG: UPDATED_AT: " + d.playlist_updated_at
                            )
                            // The playlist count and cover are pushed only when
                            // playlist_updated_at differs from the value saved under the playlist
                            // id. Example: saved A and response B, so B is saved and
                            // updatePlaylistCount runs; a later response with B skips this block.
                            // A missing saved value never matches, so the first load always
                            // updates.
                            if (!d.playlist_updated_at.equals(latestDate)) {
                                AppController.prefs
                                    .putString(playlistID.toString(), d.playlist_updated_at!!)
                                AppController.updatePlaylistCount(
                                    playlistID,
                                    playlistSongsAdapter!!.itemCount,
                                    d.album_image
                                )
                                ThePlugLog.d(
                                    PLAYLIST_SONGS_FRAG_TAG,
                                    "PLAYLIST_PREF: SONG: Updating date...: " + d.playlist_updated_at
                                )
                            }
                        }
                        // Both the count and the total length come from this response's list.
                        calculateTotalLength(playlistSongsAdapter!!.itemCount)
                        if (adLayout != null) {
                            adLayout!!.visibility = View.VISIBLE // Show layout
                        }
                        // getPlaylistsThread passes PLAYLIST_SONGS_FRAG_TAG, so that path takes
                        // this branch. With that key, a response of [] shows the hint and a toast
                        // and then finishes the host activity.
                        if (key_value == PLAYLIST_SONGS_FRAG_TAG) {
                            if (playlistSongsAdapter!!.itemCount == 0) {
                                if (noSongPlaylistHint != null) {
                                    noSongPlaylistHint!!.visibility = View.VISIBLE
                                }

                                // displaying the no songs FOUND toast message
                                AppController.showToastShort(
                                    activity,
                                    getString(R.string.no_song_playlist_msg)
                                )
                                requireActivity().finish()
                            }
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON: online, a no_data toast is shown; offline, the retry
                        // panel appears. errorFLAG lets a reconnect refetch if the list is still
                        // empty.
                        e.printStackTrace()
                        if (songsPlaylistSwipeRefreshLayout != null) {
                            songsPlaylistSwipeRefreshLayout!!.isRefreshing = false
                        }
                        psProgressBar!!.visibility = View.GONE
                        errorFLAG = true
                        if (AppController.isNetworkConnected()) {
                            AppController.showToastShort(
                                AppController.appContext,
                                AppController.appContext.getString(R.string.no_data)
                            )
                        } else if (refreshLayout != null) {
                            refreshLayout!!.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // Empty or null body. With the key "AppController:", the hint is shown in
                    // place; with any other key, a toast is shown and the activity passed in is
                    // finished.
                    errorFLAG = true
                    psProgressBar!!.visibility = View.GONE
                    if (songsPlaylistSwipeRefreshLayout != null) {
                        songsPlaylistSwipeRefreshLayout!!.isRefreshing = false
                    }
                    if (key_value == "AppController:") {
                        noSongPlaylistHint =
                            activity.findViewById(R.id.no_song_playlist_hint)
                        if (noSongPlaylistHint != null) {
                            noSongPlaylistHint!!.visibility = View.VISIBLE
                        }
                    } else {
                        AppController.showToastShort(
                            activity,
                            activity.getString(R.string.no_song_playlist_msg)
                        )
                        activity.finish()
                    }
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                ThePlugLog.e(
                    PLAYLIST_SONGS_FRAG_TAG,
                    "getSongsPlaylist: Error getting playlist songs"
                )
                errorFLAG = true
                if (songsPlaylistSwipeRefreshLayout != null) {
                    songsPlaylistSwipeRefreshLayout!!.isRefreshing = false
                }
                psProgressBar!!.visibility = View.GONE
                if (refreshLayout != null) {
                    if (songsPlaylist!!.isEmpty()) {
                        refreshLayout!!.visibility = View.VISIBLE
                    }
                }
            }) {
            // Volley form-encodes these as the POST body. playlist_id is sent with toString, so 7
            // becomes "7" and a null id becomes "null".
            override fun getParams(): MutableMap<String, String> {
                // Posting parameters to an api url
                val params: MutableMap<String, String> = HashMap()
                params["tag"] = "getsongsplaylist"
                params["user_id"] = user_id
                params["playlist_id"] = playlist_id.toString()
                return params
            }
        }
        // Adding the request for getting the playlist songs to the queue
        AppController.appInstance.addToRequestQueue(getSongsReq)
    }

    /**
     * Adds up song.length over songsPlaylist and formats the total with AppController.getMilliTime
     * using stream_key. The count picks the word: 1 gives "1 song" and 3 gives "3 songs", followed
     * by dot_separator and the formatted time.
     */
    private fun calculateTotalLength(listTotalCount: Int) {
        // Looked up on the activity again, so this reflects the current layout rather than the
        // field set in onViewCreated.
        adAlbumdetails = requireActivity().findViewById(R.id.albumDetails) // for Album Details Layout
        var listTotalLength = 0
        for (song in songsPlaylist!!) {
            listTotalLength += song.length
        }
        var playlistDetails = if (listTotalCount == 1) {
            listTotalCount.toString() + " song"
        } else {
            listTotalCount.toString() + " songs"
        }
        playlistDetails += getString(R.string.dot_separator) +
                AppController.getMilliTime(listTotalLength, getString(R.string.stream_key))
        if (adAlbumdetails != null) {
            adAlbumdetails!!.text = playlistDetails
        }
    }

    /**
     * Hides the album, download and add-to-playlist items from the shared song menu; the login
     * item shows only when the user is logged out.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_song, menu)
        val battery = menu.findItem(R.id.menu_album)
        val album_dl = menu.findItem(R.id.menu_download)
        val playlist = menu.findItem(R.id.menu_add_album_playlist)
        battery.isVisible = false
        album_dl.isVisible = false
        playlist.isVisible = false
        val editIcon = menu.findItem(R.id.menu_login)
        if (AppController.prefs.isLoggedIn) {
            editIcon.isVisible = false
        } else {
            editIcon.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // USER_EMAIL must be non-null here. The call still falls through to super, so this method
        // does not report the item as handled.
        if (item.itemId == R.id.action_edit_user) {
            AppController.loginUserEditDialog(requireActivity(), AppController.USER_EMAIL!!)
        }
        return super.onOptionsItemSelected(item)
    }

    /*
     * When the app stops
     */
    override fun onDestroy() {
        // The static listener is cleared only if it still points here, so a newer instance that
        // has registered itself stays hooked up.
        if (fragmentSongsPlaylistWorkerThread != null) {
            fragmentSongsPlaylistWorkerThread!!.quit()
        }
        if (ConnectivityReceiver.connectivityReceiverListener === this) {
            ConnectivityReceiver.connectivityReceiverListener = null
        }
        super.onDestroy()
    }

    /*
     * Callback to receive progress updates from our Service.
     * Receiving data from the media player
     */
    private val broadcastFragReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, serviceIntent: Intent) {
            // The playing data is passed in the intent extra and extract it here
            updateUI(serviceIntent)
        }
    }

    public override fun onPause() {
        // unregister the BroadcastReceiver
        if (seekBarUIBroadcastIsRegistered) {
            // An exception from unregistering is only logged; the flag is cleared only when
            // unregistering succeeds.
            try {
                requireActivity().unregisterReceiver(broadcastFragReceiver)
                seekBarUIBroadcastIsRegistered = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.onPause()
    }

    public override fun onResume() {
        // Registered not exported, so broadcasts from other apps are not delivered to this
        // receiver.
        if (!seekBarUIBroadcastIsRegistered) {
            // Registering the BroadcastReceiver
            ContextCompat.registerReceiver(
                requireActivity(),
                broadcastFragReceiver, IntentFilter(
                    "theplug.seekprogress"
                ),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            seekBarUIBroadcastIsRegistered = true
        }
        // Rebinds the rows on return, since playback state may have changed while the fragment was
        // paused.
        if (playlistSongsAdapter != null) {
            playlistSongsAdapter!!.notifyDataSetChanged()
            if (adLayout != null) {
                adLayout!!.visibility = View.VISIBLE
            }
        }
        requireActivity().title = playlistName
        collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            collapsingToolbar!!.setTitleEnabled(false)
        }
        if (adArtist != null) {
            adArtist!!.text = playlistName
        }
        // Logs every non-null extra as key, value and class; an Integer 5 under key x logs as "x 5
        // (java.lang.Integer)".
        if (extras != null) {
            for (i in extras!!.keySet()) {
                val value = extras!![i]
                if (value != null) {
                    val key_val = java.lang.String.format(
                        "%s %s (%s)", i, value.toString(),
                        value.javaClass.name
                    )
                    ThePlugLog.d(PLAYLIST_SONGS_FRAG_TAG, "EXTRAS KEY VALUE: $key_val")
                }
            }
            // The title follows the extras: playlist_key or search_song_key gives the app name.
            // Otherwise a named playlist gets its name, plus dot_separator and the count when
            // playlistItemCount is non-zero; with no name, the app name is used. Without extras
            // the title is left unchanged.
            if (extras!!.containsKey(getString(R.string.playlist_key))) {
                collapsingToolbar!!.title = getString(R.string.app_name)
            } else if (extras!!.containsKey(getString(R.string.search_song_key))) {
                collapsingToolbar!!.title = getString(R.string.app_name)
            } else {
                if (playlistName != null) {
                    if (playlistItemCount != 0) {
                        if (playlistItemCount == 1) {
                            collapsingToolbar!!.title = (playlistName + getString(R.string.dot_separator) + playlistItemCount + " song")
                        } else {
                            collapsingToolbar!!.title = (playlistName + getString(R.string.dot_separator) + playlistItemCount + " songs")
                        }
                    } else {
                        collapsingToolbar!!.title = playlistName
                    }
                } else {
                    collapsingToolbar!!.title = getString(R.string.app_name)
                }
            }
        }
        // Registered on every resume and cleared only in onDestroy, so changes are also reported
        // while the fragment is paused.
        ConnectivityReceiver.connectivityReceiverListener = this
        AppController.prefs.resetBSLoadCount()

        super.onResume()
    }

    /*
     *************** Broadcast w/service to activity ************
     */
    private fun updateUI(serviceIntent: Intent) {
        val extra = serviceIntent.extras
        if (extra != null) {
            AppController.service_bufferLevel = extra.getInt(getString(R.string.buffering_level))
            AppController.service_counter = extra.getInt(getString(R.string.counter))
            AppController.service_media_max = extra.getInt(getString(R.string.mediamax))
            AppController.service_AudioLink = extra.getString(getString(R.string.audioLink))
            AppController.service_AlbumName = extra.getString(getString(R.string.album_name))
            AppController.service_TrackTitle = extra.getString(getString(R.string.name))
            AppController.service_TrackID = extra.getInt(getString(R.string.song_id))
            AppController.service_TrackLength = extra.getInt(getString(R.string.song_length))
            AppController.service_TrackArtist = extra.getString(getString(R.string.artist_name))
            AppController.service_ImageURL = extra.getString(getString(R.string.image_url))
            AppController.service_PlaylistName = extra.getString(getString(R.string.playlist_name))
            AppController.service_Adapter = extra.getString(getString(R.string.adapter))
            AppController.service_AlbumID = extra.getInt(getString(R.string.id))
            AppController.service_AlbumFile = extra.getString(getString(R.string.album_file))
            AppController.service_AlbumYear = extra.getString(getString(R.string.year))
            AppController.service_AlbumGenre = extra.getString(getString(R.string.genre_name))
            AppController.service_AlbumLength = extra.getInt(getString(R.string.album_length))
            AppController.service_AlbumDiscNo = extra.getInt(getString(R.string.ndisc))
            AppController.service_ArtistID = extra.getInt(getString(R.string.artist_id))
        }
        // Rebinds the list on at most ten broadcasts after each resetBSLoadCount. Example: the
        // counter moves from 0 to 9 over ten broadcasts with a refresh each time, and from 10 on,
        // ticks no longer rebind rows.
        if (AppController.prefs.getBSLoadCount < 10) {
            AppController.prefs.addBSLoadCount()
            if (playlistSongsAdapter != null) {
                playlistSongsAdapter!!.notifyDataSetChanged()
            }
        }

        // Music player is active, refreshing album image (after album swipe / song spinner)
        if (AppController.PLAYLIST_LOADED) {
            getPlaylistImage(
                playlistAlbumID, playlistAlbumName!!, playlistAlbumImageURL!!,
                playlistAlbumArtist!!, playlistAlbumFile!!, playlistAlbumYear!!, playlistAlbumGenre!!,
                playlistAlbumLength, playlistAlbumNdisc, playlistArtistID
            )
            AppController.PLAYLIST_LOADED = false
        }
        if (playlistSongsAdapter != null) {
            if (adLayout != null) {
                adLayout!!.visibility = View.VISIBLE
            }
        }
        // The repeat button is re-synced on every broadcast.
        AppController.setRepeatButtonState(requireActivity(), buttonRepeat)
    }

    /**
     * Rebinds whatever adapter is currently in the companion object, which may belong to another
     * instance.
     */
    fun notifyAdapter() {
        if (playlistSongsAdapter != null) {
            playlistSongsAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shared across all instances: the last fragment to load a response owns the adapter, and the
     * last one to create its view owns the progress bar.
     */
    companion object {
        const val PLAYLIST_SONGS_FRAG_TAG = "PlaylistSongsFragment:"
        var playlistSongsAdapter: PlaylistSongsAdapter? = null
        var psProgressBar // Declaring Progress Bar
                : ProgressBar? = null
    }
}
