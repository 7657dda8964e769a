/*
 * Shows one album's track list under a header with the artist, the cover, the song count and the
 * total length, plus download, shuffle, playlist and detail actions. onViewCreated reads the album
 * fields from the hosting activity's intent extras and wires the views. It then posts
 * getSongsOnCreate, which starts the load chain cGetSongsThread, getSongsThread, getSongs.
 * getSongs posts the album id to the API, turns the JSON array into Song objects in songFragList,
 * binds a new SongAdapter and fills the totals, then runs checkAlbumLink, whose HEAD request
 * decides whether the download icon appears. errorFLAG and songFragList together decide retries
 * from swipe-refresh, the retry views and connectivity callbacks, while the companion's progress
 * bar and adapter are rebound in onResume to the fragment in front.
 */
package com.galralor.theplug.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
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
import com.galralor.theplug.adapter.SongAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.AppController.Companion.appContext
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ListItemDecoration
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException

/**
 * Receives connectivity callbacks only while it is ConnectivityReceiver's registered listener,
 * which onResume sets and onDestroy clears.
 */
class SongListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, ConnectivityReceiver.ConnectivityReceiverListener {
    //global vals
    var songRecyclerView: RecyclerView? = null
    /**
     * Its pull gesture reloads only when the list is empty; see onRefresh.
     */
    private var songsSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var songAlbumImage: ImageView? = null
    /**
     * Copied from the activity's intent in onViewCreated; when the activity was started without
     * extras this stays null and every album field keeps its default of null or 0.
     */
    var extras: Bundle? = null
    private var albumName: String? = null
    private var artistName: String? = null
    /**
     * Sent as the album_id POST parameter and also passed to the download calls.
     */
    private var albumID = 0
    private var artistID = 0
    /**
     * File name appended to AppController.baseSongsUrl to build fixedALBUMFILEURL.
     */
    private var albumFile: String? = null
    private var albumImageURL: String? = null
    private var albumYear: String? = null
    private var albumGenre: String? = null
    /**
     * AlbumDetailDialog treats this as a count of seconds; 0 hides its duration line.
     */
    private var albumLength = 0
    private var albumNdisc = 0
    private var adLayout: RelativeLayout? = null
    private var adAlbumImage: ImageView? = null
    private var adAddPlaylist: ImageView? = null
    /**
     * Hidden from creation until checkAlbumLink gets a 200 for the album file URL.
     */
    private var adDownload: ImageView? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var adShufflePlay: ImageView? = null
    private var adArtist: TextView? = null
    private var adAlbumDetails: TextView? = null
    /**
     * Replaced by a fresh list on each successful load, so an adapter built earlier keeps the old
     * list; manual reloads clear it first.
     */
    var songFragList: ArrayList<Song> = ArrayList()
    private var refreshLayout: RelativeLayout? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    private var buttonRepeat: Button? = null
    /**
     * Set when a load fails or the connection drops, cleared on a successful response;
     * showNetworkMessage reloads on reconnect only while this is set and the list is empty.
     */
    private var errorFLAG: Boolean = false
    private var intentAdapter: String? = null
    /**
     * Holds the latest load thread so the next load and onDestroy can quit it.
     */
    private var fragmentSongsWorkerThread: WorkerThread? = null
    private var fixedALBUMFILEURL: String? = null
    /**
     * Time in milliseconds of the last ACTION_DOWN on the download icon, compared against
     * longClickDuration at ACTION_UP.
     */
    private var then: Long = 0
    /**
     * Milliseconds a press on the download icon must exceed to request the ZIP download instead of
     * the track list.
     */
    private val longClickDuration = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The album data comes from the activity's intent rather than fragment arguments, so the
        // starting activity must put these keys in its intent.
        extras = requireActivity().intent.extras
        if (extras != null) {
            //region //pass artistID and other info to album page
            artistID = extras!!.getInt(getString(R.string.artist_id))
            albumID = extras!!.getInt(getString(R.string.id))
            albumName = extras!!.getString(getString(R.string.album_name))
            artistName = extras!!.getString(getString(R.string.artist_name))
            albumFile = extras!!.getString(getString(R.string.album_file))
            albumImageURL = extras!!.getString(getString(R.string.image_url))
            albumYear = extras!!.getString(getString(R.string.year))
            albumGenre = extras!!.getString(getString(R.string.genre_name))
            albumLength = extras!!.getInt(getString(R.string.album_length))
            albumNdisc = extras!!.getInt(getString(R.string.ndisc))
            intentAdapter = extras!!.getString(getString(R.string.adapter))
            //endregion
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The cast fails with an exception unless the host is an AppCompatActivity.
        val activity = lifecycleActivity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The progress bar lives in the companion, so every instance shares it; onResume rebinds
        // it to this fragment's view.
        slProgressBar = view.findViewById(R.id.progress_bar)
        songsSwipeRefreshLayout = view.findViewById(R.id.song_list_fragment_SwipeRefresh)
        songsSwipeRefreshLayout!!.setOnRefreshListener(this)
        songAlbumImage = view.findViewById(R.id.headerImg)
        songRecyclerView = view.findViewById(R.id.song_list_recycler_view)

        // Posting defers the first load until the swipe layout's queue runs, after the rest of
        // onViewCreated, including the fixedALBUMFILEURL assignment below, has finished.
        songsSwipeRefreshLayout!!.post { getSongsOnCreate(artistID, artistName, albumName, albumImageURL) }

        //Needed to properly encode urls with spaces
        fixedALBUMFILEURL = AppController.urlSpace.replace(AppController.baseSongsUrl + albumFile, "%20")
        collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            // The layout's own title is turned off here; onResume then sets the collapsing toolbar
            // title directly.
            collapsingToolbar!!.isTitleEnabled = false
        }
        adLayout = view.findViewById(R.id.albumDetailsLayout)
        adAlbumImage = view.findViewById(R.id.albumDetailsImage)
        adAddPlaylist = view.findViewById(R.id.addPlaylistImg)
        adDownload = view.findViewById(R.id.downloadImg)
        // Stays hidden until checkAlbumLink reports the album file reachable.
        adDownload!!.visibility = View.GONE
        adShufflePlay = view.findViewById(R.id.shufflePlay)
        adArtist = view.findViewById(R.id.artistTitle)
        adAlbumDetails = view.findViewById(R.id.albumDetails)
        adArtist!!.text = artistName
        buttonRepeat = view.findViewById(R.id.btnRepeat)
        // Sets the repeat button's look from the stored repeat state.
        AppController.setRepeatButtonState(requireContext(), buttonRepeat)
        adAddPlaylist!!.setOnClickListener {
            addAlbumToPlaylist()
        }
        // A raw touch listener instead of separate click and long-click listeners, so press length
        // alone picks the download type. Example: DOWN at 10000 ms and UP at 12500 ms gives 2500 >
        // 2000, so a ZIP; UP at 11500 ms gives 1500, so the track list.
        adDownload!!.setOnTouchListener(object : View.OnTouchListener {
            // album_id is captured once, when the listener is created after the extras were read.
            // song_id is the album's first song, read at the press, matching the menu download path.
            var album_id = albumID
            val song_id get() = songFragList.firstOrNull()?.song_id ?: 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // rc stays true for DOWN, MOVE and short presses, which keeps the gesture with
                // this view; only the ZIP branch returns false.
                var rc = true
                if (event.action == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    // Exactly 2000 ms still counts as a short press, since the test is strictly
                    // greater than.
                    if (System.currentTimeMillis() - then > longClickDuration) {
                        //only creates download zip files
                        AppController.checkAppPermissionDownload(
                                requireActivity(),
                                fixedALBUMFILEURL.toString(),
                                0,
                                null,
                                albumName,
                                artistName,
                                "",
                                "album",
                                105,
                                album_id,
                                song_id,
                                songFragList,
                                "ZIP"
                        )
                        rc = false
                    } else {
                        AppController.checkAppPermissionDownload(
                                requireActivity(),
                                fixedALBUMFILEURL.toString(),
                                0,
                                null,
                                albumName,
                                artistName,
                                "",
                                "album",
                                105,
                                album_id,
                                song_id,
                                songFragList,
                                "TRACK_LIST"
                        )
                    }
                }
                return rc
            }
        })
        adShufflePlay!!.setOnClickListener {
            // Acts on the companion's adapter, the one last bound by a load or by onResume;
            // nothing happens before any adapter exists.
            if (songListAdapter != null) songListAdapter!!.shufflePlay()
        }
        adAlbumImage!!.setOnClickListener {
            // Passes the artist id, the artist name and the album key to
            // AppController.viewArtistAlbum, together with the tapped image view.
            AppController.viewArtistAlbum(
                    requireActivity(),
                    AlbumSongsActivity.albumSongsLayout,
                    artistID,
                    artistName,
                    getString(R.string.artist_album_key),
                    adAlbumImage
            )
        }
        refreshLayout = view.findViewById(R.id.refresh_songList_layout)
        // Retry views stay hidden until a load fails with no songs shown.
        refreshLayout!!.visibility = View.GONE
        refreshImage = view.findViewById(R.id.songList_refresh_imgView)
        refreshTV = view.findViewById(R.id.songList_retry_tv)
        // Both retry views behave alike: they reload only when online and otherwise show a short
        // toast.
        refreshImage!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showToastShort(activity, getString(R.string.network_a_must))
            }
        }
        refreshTV!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showToastShort(activity, getString(R.string.network_a_must))
            }
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Called by ConnectivityReceiver only while this fragment is its registered listener.
        showNetworkMessage(isConnected)
    }

    private fun showNetworkMessage(isConnected: Boolean) {
        // The offline snack is requested on both transitions; only the logging and the reload
        // differ.
        AppController.showOfflineSnack(AlbumSongsActivity.albumSongsLayout)
        if (!isConnected) {
            ThePlugLog.v(SONG_LIST_TAG, appContext.getString(R.string.internet_unplugged))
            errorFLAG = true
        } else if (isConnected) {
            ThePlugLog.v(SONG_LIST_TAG, appContext.getString(R.string.internet_plugged_in))
            // A reconnect reloads only if the last attempt failed and nothing is shown, so a
            // loaded list is never fetched again. errorFLAG is cleared before the call, so a
            // second reconnect callback arriving before the response does not start another load.
            if (errorFLAG) {
                if (songFragList.isEmpty()) {
                    errorFLAG = false
                    cGetSongsThread()
                }
            }
        }
    }

    override fun onRefresh() {
        // Pull-to-refresh reloads only when the shared adapter has zero rows and the network is
        // up; with songs already listed the gesture just stops the spinner.
        if ((songListAdapter?.itemCount ?: 0) == 0 && AppController.isNetworkConnected()) {
            songFragList.clear()
            cGetSongsThread()
        }
        // Turned off at once; getSongsThread turns it on again while the request runs.
        songsSwipeRefreshLayout?.isRefreshing = false
    }

    private fun refreshGet() {
        // Cleared so the empty-list checks in the failure paths show the retry views if this
        // reload fails too.
        songFragList.clear()
        cGetSongsThread()
    }

    //HTTP 200: OK. The HTTP status 200 OK response status code indicates that the request has succeeded. The body of the response is different, depending on the request's method.

    /**
     * Individual check per link for content availability.
     * @param url This is a url link
     */
    @SuppressLint("StaticFieldLeak")
    fun checkAlbumLink(url: String?) {
        // AsyncTask runs the HEAD request in doInBackground off the main thread and delivers the
        // result to onPostExecute on the main thread, where the download icon may be shown.
        class AlbumLink : AsyncTask<String?, Void?, Boolean>() {
            protected override fun onPreExecute() {
                //Intentionally Blank
            }

            override fun doInBackground(vararg params: String?): Boolean {
                var serverAvailable = false
                try {
                    // setFollowRedirects is static, so this turns off redirect following for every
                    // HttpURLConnection created afterwards in the process; here a redirect status
                    // is returned as is.
                    HttpURLConnection.setFollowRedirects(false)
                    val con = URL(params[0]).openConnection() as HttpURLConnection
                    // HEAD fetches only the status line and headers, not the file body.
                    con.requestMethod = "HEAD"
                    ThePlugLog.e(SONG_LIST_TAG, "checkAlbumLink: " + con.responseCode)
                    // Only exactly 200 counts; a 204, any 3xx or 404, or any exception leaves the
                    // result false.
                    serverAvailable = con.responseCode == 200
                    con.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return serverAvailable
            }

            override fun onPostExecute(result: Boolean) {
                if (result) {
                    ThePlugLog.i(SONG_LIST_TAG, "checkAlbumLink: Album Link Available: $result")
                    adDownload?.visibility = View.VISIBLE
                } else {
                    ThePlugLog.i(
                            SONG_LIST_TAG,
                            "checkAlbumLink: Album Link Unavailable:" + result
                    )
                    // With no extras the user gets a toast that no album download exists; with
                    // extras present an unreachable file is silent and the icon just stays hidden.
                    if (extras == null) {
                        AppController.showToastShort(
                                lifecycleActivity,
                                getString(R.string.no_album_download)
                        )
                    }
                }
            }
        }
        val al = AlbumLink()
        al.execute(url)
    }

    /**
     * Kotlin Coroutines This method loads the songs in the SongList page's album cover header
     * @param a_ArtistID
     * @param a_Artist
     * @param album_Name
     * @param a_ImageURL
     */
    @SuppressLint("WrongThread")
    private fun getSongsOnCreate(
            a_ArtistID: Int,
            a_Artist: String?,
            album_Name: String?,
            a_ImageURL: String?
    ) {
        // Starts the song request first, then fills the header while the request runs.
        cGetSongsThread()
        songAlbumImage!!.visibility = View.VISIBLE

        // The launcher icon shows while loading and on failure; noFade skips Picasso's fade-in.
        Picasso.get()
                .load(a_ImageURL)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .noFade()
                .into(songAlbumImage)
        // Tapping the large cover opens the details dialog with the values passed in, plus
        // albumYear, albumGenre and albumLength from the extras.
        songAlbumImage?.setOnClickListener {
            val albumDetailDialog = AlbumDetailDialog(
                    ContextThemeWrapper(
                            lifecycleActivity,
                            R.style.AppTheme
                    ),
                    album_Name,
                    a_Artist,
                    a_ImageURL,
                    albumYear,
                    albumGenre,
                    albumLength,
                    requireActivity()
            )
            albumDetailDialog.show()
        }
        val imageView = requireView().findViewById<ImageView>(R.id.albumDetailsImage)
        // The artist image URL is the base URL stored in prefs, then the artist id, then .jpg; for
        // artist 42 that is base + "42.jpg". Spaces are then encoded as for the album file URL.
        val imageUrl =
                AppController.prefs.getString(appContext.getString(R.string.base_artist_image_url)) + a_ArtistID + ".jpg"
        //Needed to properly encode urls with spaces
        Picasso.get()
                .load(AppController.urlSpace.replace(imageUrl, "%20"))
                .resize(50, 50)
                .centerCrop()
                .onlyScaleDown()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        //Intentionally Blank
                    }

                    // If the artist image fails, the album cover is loaded in its place, and only
                    // a failure of that load shows ic_error.
                    override fun onError(e: Exception) {
                        Picasso.get()
                                .load(a_ImageURL)
                                .resize(50, 50)
                                .centerCrop()
                                .onlyScaleDown()
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.drawable.ic_error)
                                .into(imageView)
                    }
                })
    }

    /**
     * Kotlin Coroutines with Worker Thread
     */
    fun cGetSongsThread(): Deferred<Unit> = GlobalScope.async {
        // Runs in GlobalScope, so the coroutine is tied to no lifecycle; callers ignore the
        // returned Deferred, and the view work happens later through AppController.handler.
        getSongsThread()
    }

    /**
     * Each call quits the previous WorkerThread, then creates and starts a new one in the field,
     * so onDestroy quits the latest one.
     */
    private fun getSongsThread() {
        // Quitting first keeps at most one load thread per fragment; the new thread then replaces
        // the old one in the field.
        fragmentSongsWorkerThread?.quit()
        fragmentSongsWorkerThread = WorkerThread(
                SONG_LIST_TAG
        )
        // The worker thread only forwards the work: it posts getSongs to AppController.handler,
        // and getSongs only queues a Volley request, whose listeners do the parsing and the view
        // updates.
        val task = Runnable {
            AppController.handler.post(Runnable {
                // The spinner comes on with the request, and each response path turns it off
                // again.
                songsSwipeRefreshLayout?.isRefreshing = true
                getSongs(albumID.toString())
            })
            AppController.handler.post(Runnable { })
        }
        fragmentSongsWorkerThread!!.start()
        fragmentSongsWorkerThread!!.prepareHandler()
        fragmentSongsWorkerThread!!.postTask(task)
    }

    /**
     *
     * @param album_ID Required
     */
    private fun getSongs(album_ID: String) {
        // The progress bar and the retry views are reset before each request, and every listener
        // path below hides the progress bar again.
        slProgressBar!!.visibility = View.VISIBLE
        if (refreshLayout != null) {
            refreshLayout!!.visibility = View.GONE
        }
        val strReq: StringRequest = object : StringRequest(
                Request.Method.POST,
                Constant.API_URL,
                Response.Listener { response ->
                    if (!isAdded) return@Listener
                    // Responses that arrive after the fragment has left its activity are dropped
                    // above, since the parsing below calls requireContext and requireActivity.
                    ThePlugLog.i(
                            SONG_LIST_TAG,
                            "getSongs RESPONSE: $response"
                    )
                    // Any non-empty body is parsed, even one that is not a JSON array; that case
                    // ends in the JSONException branch below.
                    if (response != null && response.isNotEmpty()) {
                        errorFLAG = false
                        songsSwipeRefreshLayout?.isRefreshing = false
                        slProgressBar!!.visibility = View.GONE
                        // A new list rather than clear(), so the adapter from an earlier load
                        // keeps its own list while this one fills.
                        songFragList = ArrayList()
                        try {
                            // getJSONObject throws for an element that is not an object, which the
                            // catch below handles; optInt gives 0 and optString an empty string
                            // for a missing key, so a missing field never throws.
                            val jArr = JSONArray(response)
                            for (i in 0 until jArr.length()) {
                                val obj = jArr.getJSONObject(i)
                                val song = Song()
                                // The JSON keys come from string resources, the same ones used for
                                // the intent extras.
                                song.id = obj.optInt(appContext.getString(R.string.id))
                                song.name = obj.optString(appContext.getString(R.string.name))
                                song.artist_name = obj.optString(appContext.getString(R.string.artist_name))
                                song.length = obj.optInt(appContext.getString(R.string.length))
                                song.album_id = obj.optInt(appContext.getString(R.string.album_id))
                                song.num = obj.optInt(appContext.getString(R.string.num))
                                song.artist_id = obj.optInt(appContext.getString(R.string.artist_id))
                                song.filename = obj.optString(appContext.getString(R.string.filename))
                                song.album_image = obj.optString(appContext.getString(R.string.album_image))
                                song.position = obj.optInt(appContext.getString(R.string.pos))
                                song.genre_name = obj.optString(appContext.getString(R.string.genre_name))
                                song.album_name = obj.optString(appContext.getString(R.string.album_name))
                                song.album_file = obj.optString(appContext.getString(R.string.album_file))
                                song.year = obj.optString(appContext.getString(R.string.year))
                                song.album_length =
                                        obj.optInt(appContext.getString(R.string.album_length))
                                song.ndisc = obj.optInt(appContext.getString(R.string.ndisc))
                                song.playlist_user_id =
                                        obj.optString(appContext.getString(R.string.playlist_user_id))
                                song.song_id = obj.optInt(appContext.getString(R.string.song_id))
                                song.created_at =
                                        obj.optString(appContext.getString(R.string.created_at))
                                song.playlist_songs_id =
                                        obj.optInt(appContext.getString(R.string.playlist_songs_id))
                                song.playlist_id = obj.optInt(appContext.getString(R.string.playlist_id))
                                song.playlist_name =
                                        obj.optString(appContext.getString(R.string.playlist_name))
                                song.item_count = obj.optInt(appContext.getString(R.string.item_count))
                                song.playlist_type_id =
                                        obj.optInt(appContext.getString(R.string.playlist_type_id))
                                song.playlist_created_at =
                                        obj.optString(appContext.getString(R.string.playlist_created_at))
                                song.playlist_updated_at =
                                        obj.optString(appContext.getString(R.string.playlist_updated_at))

                                //Add objects to array here
                                songFragList.add(song)
                            }

                            // Each successful load builds a new adapter and sets up the
                            // RecyclerView again; the adapter goes in the companion so the shuffle
                            // button and notifyAdapter can reach it.
                            songListAdapter = SongAdapter(requireContext(), songFragList)
                            songRecyclerView = requireActivity().findViewById(R.id.song_list_recycler_view)
                            songRecyclerView!!.adapter = songListAdapter
                            val mLayoutManager = LinearLayoutManager(lifecycleActivity)
                            songRecyclerView!!.layoutManager = mLayoutManager
                            songRecyclerView!!.itemAnimator = DefaultItemAnimator()
                            songRecyclerView!!.addItemDecoration(
                                    ListItemDecoration(requireActivity(), 1, 16)
                            )
                            songRecyclerView!!.isNestedScrollingEnabled = true
                            // The totals use the adapter's row count, which equals the number of
                            // songs parsed.
                            calculateTotalLength(requireActivity(), songListAdapter!!.itemCount)
                            // The album details strip appears only once songs have loaded.
                            adLayout?.visibility = View.VISIBLE
                            // The HEAD check runs only after a successful parse, so the download
                            // icon never appears for an album whose songs did not load.
                            checkAlbumLink(fixedALBUMFILEURL)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            songsSwipeRefreshLayout?.isRefreshing = false
                            slProgressBar!!.visibility = View.GONE
                            errorFLAG = true
                            // When online, a malformed body gets a "no data" toast but no retry
                            // views; when offline it shows the retry views.
                            if (AppController.isNetworkConnected()) {
                                AppController.showToastShort(
                                        appContext,
                                        appContext.getString(R.string.no_data)
                                )
                            } else {
                                refreshLayout?.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        errorFLAG = true
                        songsSwipeRefreshLayout?.isRefreshing = false
                        slProgressBar!!.visibility = View.GONE
                        // An empty body counts as a failure; the retry views appear only if the
                        // list holds no earlier songs.
                        if (refreshLayout != null && songFragList.isEmpty()) {
                            refreshLayout!!.visibility = View.VISIBLE
                        }
                    }
                }, Response.ErrorListener { error ->
            error.printStackTrace()
            // Network and server errors take the same path as an empty body.
            ThePlugLog.e(
                    SONG_LIST_TAG,
                    "getSongs: Error getting songs"
            )
            errorFLAG = true
            songsSwipeRefreshLayout?.isRefreshing = false
            slProgressBar!!.visibility = View.GONE
            if (refreshLayout != null && songFragList.isEmpty()) {
                refreshLayout!!.visibility = View.VISIBLE
            }
        }) {
            // Volley sends these as form fields in the POST body; the tag selects the server
            // action and album_ID is albumID as a string.
            override fun getParams(): Map<String, String> {
                // Posting parameters to get the album's songs
                val params: MutableMap<String, String> = HashMap()
                params["tag"] = "getalbumsongsfav"
                params["album_id"] = album_ID
                return params
            }
        }
        // Queued on the app's shared Volley queue; the call returns at once and one of the
        // listeners runs later.
        AppController.appInstance.addToRequestQueue(strReq)
    }

    /**
     * Shows total album stats and details.
     * @param activity Required.
     * @param listTotalCount Required.
     */
    private fun calculateTotalLength(
            activity: Activity,
            listTotalCount: Int
    ) {
        // Looked up in the given activity rather than this fragment's view, and it replaces the
        // field set in onViewCreated.
        adAlbumDetails = activity.findViewById(R.id.albumDetails)
        var l: Long = 0
        // Lengths are summed in a Long, then converted to Int for getMilliTime, which formats them
        // according to the stream key.
        for (s in songFragList) {
            l += s.length.toLong()
        }
        // A count of 1 gives "1 song"; a count of 0 gives "0 songs" and 12 gives "12 songs".
        val countText = if (listTotalCount == 1) "$listTotalCount song" else "$listTotalCount songs"
        // The text is the count, the dot separator, then the formatted total length.
        adAlbumDetails?.text =
                countText + appContext.getString(R.string.dot_separator) + AppController.getMilliTime(
                        l.toInt(),
                        appContext.getString(R.string.stream_key)
                )
    }

    override fun onDestroy() {
        // Quit WorkerThread
        fragmentSongsWorkerThread?.quit()
        // Unregisters only if this instance is still the listener, so a newer fragment that
        // registered in its own onResume keeps receiving callbacks.
        if (ConnectivityReceiver.connectivityReceiverListener === this) ConnectivityReceiver.connectivityReceiverListener = null
        super.onDestroy()
    }

    override fun onResume() {
        // Reapplied on every resume, so the album name shows again after returning from another
        // screen.
        requireActivity().title = albumName
        collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
        adArtist!!.text = artistName
        // Playlist and search entry points keep the app name as the title; otherwise the album
        // name is used, falling back to the app name when it is null. Nothing changes without
        // extras or without a collapsing toolbar.
        if (extras != null && collapsingToolbar != null) {
            if (extras!!.containsKey(getString(R.string.playlist_key))) {
                collapsingToolbar!!.title = requireActivity().getString(R.string.app_name)
            } else if (extras!!.containsKey(getString(R.string.search_song_key))) {
                collapsingToolbar!!.title = requireActivity().getString(R.string.app_name)
            } else if (albumName != null) {
                collapsingToolbar!!.title = albumName
            } else {
                collapsingToolbar!!.title = requireActivity().getString(R.string.app_name)
            }
        }
        // Registered on each resume and replacing any earlier listener, so connectivity changes
        // reach the fragment in front.
        ConnectivityReceiver.connectivityReceiverListener = this
        // The shared progress bar and adapter are this fragment's again while it is in front.
        slProgressBar = view?.findViewById(R.id.progress_bar)
        // The cast accepts null, so before this fragment's first load the shared adapter becomes
        // null rather than keeping another instance's adapter.
        songListAdapter = songRecyclerView?.adapter as SongAdapter?
        AppController.prefs.resetBSLoadCount()
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_song, menu)
        val menuAlbum = menu.findItem(R.id.menu_album)
        val menuAlbumDownload = menu.findItem(R.id.menu_download)
        // Both album actions always go to the overflow menu, whatever the menu XML says.
        menuAlbum.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
        menuAlbumDownload.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
        // The login entry is shown only while the user is logged out.
        menu.findItem(R.id.menu_login).isVisible = !AppController.prefs.isLoggedIn
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu download always asks for the track list, like a short press on the download
        // icon, and needs a connection.
        if (item.itemId == R.id.menu_download) {
            if (AppController.isNetworkConnected()) {
                val album_id = albumID
                // The first song's song_id, or 0 before any song has loaded.
                val song_id = songFragList.firstOrNull()?.song_id ?: 0
                AppController.checkAppPermissionDownload(
                        requireActivity(),
                        fixedALBUMFILEURL!!,
                        0,
                        null,
                        albumName,
                        artistName,
                        "",
                        "album",
                        105,
                        album_id,
                        song_id,
                        songFragList,
                        "TRACK_LIST"
                )
            } else {
                AppController.showToastShort(
                        lifecycleActivity,
                        getString(R.string.network_a_must)
                )
            }
        }
        if (item.itemId == R.id.menu_album) {
            val albumDetailDialog = AlbumDetailDialog(
                    ContextThemeWrapper(
                            lifecycleActivity,
                            R.style.AppTheme
                    ), albumName, artistName, albumImageURL, albumYear, albumGenre, albumLength,
                    requireActivity()
            )
            albumDetailDialog.show()
        }
        if (item.itemId == R.id.menu_add_album_playlist) {
            addAlbumToPlaylist()
        }
        // Returns true for every item, including items not handled here.
        return true
    }

    private fun addAlbumToPlaylist() {
        // Only logged-in users get the playlist picker; others see a long toast.
        if (AppController.prefs.isLoggedIn) {
            val dialog = PopupPlaylistDialogFragment(lifecycleActivity!!)
            val bundle = Bundle()
            bundle.putInt(requireActivity().getString(R.string.id), albumID)
            bundle.putString(requireActivity().getString(R.string.name), albumName)
            bundle.putInt(requireActivity().getString(R.string.pos), 0)
            bundle.putString(requireActivity().getString(R.string.filename), albumFile)
            // The bundle describes the whole album: its id and name, position 0 and the album file
            // name, with playlist_type_id 2 and this fragment's tag as key_value.
            bundle.putInt(requireActivity().getString(R.string.playlist_type_id), 2)
            bundle.putString(
                    requireActivity().getString(R.string.key_value),
                    SONG_LIST_TAG
            )
            dialog.arguments = bundle
            val ft = lifecycleActivity!!.supportFragmentManager
            dialog.show(ft, "PopupPlaylistDialogFragment:")
        } else {
            AppController.showToastLong(
                    lifecycleActivity,
                    appContext.getString(R.string.login_add_album_playlist)
            )
        }
    }

    fun notifyAdapter() {
        // Refreshes the companion's adapter, which belongs to whichever fragment last loaded or
        // resumed; does nothing before any adapter exists.
        if (songListAdapter != null) songListAdapter!!.notifyDataSetChanged()
    }

    /**
     * A dialog with no title that shows the album's cover, name, artist, year, genre and duration;
     * tapping the cover offers to download it. All setup happens in init, so the dialog is ready
     * to show as soon as it is constructed.
     */
    class AlbumDetailDialog
    @SuppressLint("SetTextI18n") constructor(
            context: Context, album_Name: String?, a_Artist: String?,
            a_ImageURL: String?, eAlbumYear: String?, eAlbumGenre: String?, eAlbumLength: Int,
            activity: Activity
    ) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.album_details)
            val albumDataHeader = findViewById<TextView>(R.id.albumDataHeader)
            val albumDataArtist = findViewById<TextView>(R.id.aArtist)
            val albumDataYear = findViewById<TextView>(R.id.aReleaseYear)
            val albumDataGenre = findViewById<TextView>(R.id.aGenre)
            val albumDataLength = findViewById<TextView>(R.id.aLength)
            val albumImage = findViewById<ImageView>(R.id.popup_image)
            Picasso.get()
                    .load(a_ImageURL)
                    .placeholder(R.drawable.albumcover_placeholder)
                    .error(R.drawable.albumcover_placeholder)
                    .noFade()
                    .into(albumImage)
            albumImage.setOnClickListener { promptToDownloadImage(activity, album_Name, a_Artist, a_ImageURL) }
            albumDataHeader.text = album_Name
            albumDataArtist.text = context.getString(R.string.artist_title) + a_Artist
            // The year line is hidden when the year is "0000".
            if (eAlbumYear == "0000") {
                albumDataYear.visibility = View.GONE
            } else {
                albumDataYear.text = context.getString(R.string.release_year) + eAlbumYear
                albumDataYear.visibility = View.VISIBLE
            }
            albumDataGenre.text = context.getString(R.string.genre_title) + eAlbumGenre
            // The length is split as seconds: 3725 gives hour 1, min 2, sec 5, shown as "1:02:05";
            // 245 gives min 4, sec 5, shown as "04:05".
            val sec = eAlbumLength % 60
            val min = eAlbumLength / 60 % 60
            val hour = eAlbumLength / 60 / 60
            // A zero length hides the line; its text is still set below, to "00:00".
            if (eAlbumLength == 0) {
                albumDataLength.visibility = View.GONE
            }
            // Below 3600 seconds the hour field is left out.
            if (eAlbumLength < 3600) {
                albumDataLength.text = context.getString(R.string.duration) + String.format(
                        Locale.getDefault(),
                        "%02d:%02d",
                        min,
                        sec
                )
            } else {
                albumDataLength.text = context.getString(R.string.duration) + String.format(
                        Locale.getDefault(),
                        "%d:%02d:%02d",
                        hour,
                        min,
                        sec
                )
            }
        }

        private fun promptToDownloadImage(
                activity: Activity,
                album_Name: String?,
                a_Artist: String?,
                a_ImageURL: String?
        ) {
            // The prompt cannot be cancelled by the back key or an outside tap; only its two
            // buttons close it.
            val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme))
            builder.setTitle(R.string.app_name)
            builder.setMessage(R.string.cover_download_prompt)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.alert_dialog_yes)
                    ) { _, _ ->
                        // Add the file to be downloaded
                        AppController.checkAppPermissionDownload(
                                activity,
                                "",
                                0,
                                "",
                                album_Name,
                                a_Artist,
                                a_ImageURL,
                                "image",
                                107,
                                0,
                                0,
                                null,
                                ""
                        )
                    }
                    .setNegativeButton(context.getString(R.string.alert_dialog_no)
                    ) { dialog, _ -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * These are shared by every instance of the fragment and outlive any single view.
     * notifyAdapter and the shuffle button act on the adapter of the fragment in front.
     */
    companion object {
        /**
         * Used as the log tag, as the worker thread's name and as key_value in the playlist
         * dialog's arguments.
         */
        const val SONG_LIST_TAG = "SongListFragment:"
        var slProgressBar: ProgressBar? = null
        /**
         * Set by getSongs on each successful load and by onResume from this fragment's
         * RecyclerView.
         */
        var songListAdapter: SongAdapter? = null
    }
}
