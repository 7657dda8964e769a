/*
 * Shows the albums of one user playlist. It reads the playlist id, name, image and position from
 * fragment arguments and from the host activity's intent extras, then loads the header image and
 * fetches the album list with a Volley POST. A load starts in a coroutine that replaces the
 * fragment's WorkerThread, and that thread posts the request onto AppController.handler. The
 * response listener parses JSON into Album objects, rebuilds the shared adapter, refreshes the
 * header, and stores the playlist image and update date in prefs. errorFLAG and an empty
 * playlistAlbumModel together decide whether a regained connection, reported through the listener
 * registered in onResume, starts a reload.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.PlaylistAlbumsAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException

class PlaylistAlbumsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Set when a load fails, a response cannot be parsed or the network drops. Cleared on a
     * non-empty response and just before an automatic reload, so each drop triggers at most one
     * reload.
     */
    private var errorFLAG: Boolean = false
    /**
     * Replaced by a new list on every non-empty response and emptied by refreshGet. Its emptiness
     * decides whether the retry view appears after a request error and whether a reconnect
     * reloads.
     */
    var playlistAlbumModel: ArrayList<Album>? = ArrayList()
    private var noAlbumPlaylistHint: TextView? = null
    private var paImage: ImageView? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    var toolbar: Toolbar? =null
    private var refreshLayout: RelativeLayout? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    private var playlistName: String? = null
    private var playlistImage: String? =null
    private var extras: Bundle? = null
    /**
     * Stays 0 unless arguments or extras supply it. Sent to the server as playlist_id, and its
     * string form is the prefs key for both the stored playlist image and the stored update date.
     */
    private var playlistID = 0
    var playlistAlbumsRecyclerView: RecyclerView? = null
    private var playlistAlbumsSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var playlistPosition: Int = 0
    /**
     * Each load quits the previous worker before creating a new one, and onDestroy quits the last,
     * so this fragment keeps at most one worker alive.
     */
    private var fragmentAlbumsPlaylistAppWorkerThread: WorkerThread? = null

    companion object {
        const val PLAYLIST_ALBUMS_FRG_TAG = "PlaylistAlbumsFragment:"
        /**
         * Companion fields are shared by every instance of this fragment. Each response replaces
         * the adapter and each onViewCreated replaces the progress bar, so both refer to whichever
         * instance set them last.
         */
        var playlistAlbumsAdapter: PlaylistAlbumsAdapter? = null
        var paProgressBar: ProgressBar? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tell the fragment that it is participating
        // in populating the options menu
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_playlist_albums, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        extras = requireActivity().intent.extras

        // Arguments are read first. Intent extras, when present, overwrite all four values, so the
        // launching intent wins if both exist. A missing int key reads as 0 and a missing string
        // as null.
        if (arguments != null) {
            playlistID = arguments!!.getInt(getString(R.string.playlist_id))
            playlistName = arguments!!.getString(getString(R.string.playlist_name))
            playlistImage = arguments!!.getString(getString(R.string.playlist_image))
            playlistPosition = arguments!!.getInt(getString(R.string.pos))
        }

        if (extras != null) {
            playlistID = extras!!.getInt(getString(R.string.playlist_id))
            playlistName = extras!!.getString(getString(R.string.playlist_name))
            playlistImage = extras!!.getString(getString(R.string.playlist_image))
            playlistPosition = extras!!.getInt(getString(R.string.pos))
        }

        paProgressBar = view.findViewById(R.id.progress_bar)
        paImage = view.findViewById(R.id.headerImg)
        noAlbumPlaylistHint = view.findViewById(R.id.no_album_playlist_hint)
        // Stays hidden until a load comes back with no albums.
        noAlbumPlaylistHint!!.visibility = View.GONE

        //Reset bottom sheet reopen flag
        AppController.prefs.resetBSLoadCount()

        //URL encode string in case of spaces
        val imageUrl = AppController.baseAlbumImageUrl + playlistImage
        // Every match of AppController.urlSpace in the full image URL is replaced with %20 before
        // the URL is passed to the image loader.
        val replacedUrl = AppController.urlSpace.replace(imageUrl, "%20")

        AppController.getAppPlaylistImage(
            requireActivity().supportFragmentManager,
            replacedUrl,
            paImage)

        //SWIPE REFRESH
        playlistAlbumsSwipeRefreshLayout = view.findViewById(R.id.playlist_album_fragment_SwipeRefresh)
        // Swipe gestures go to onRefresh, which only refetches when nothing is listed.
        playlistAlbumsSwipeRefreshLayout!!.setOnRefreshListener(this)
        /**
         * Showing Swipe Refresh animation on activity create
         * As animation won't start on onCreate, post runnable is used
         */
        playlistAlbumsSwipeRefreshLayout!!.post {
            // Starts the first load. The spinner is switched on by the task that the worker posts,
            // not here.
            cGetPlaylistAlbumsThreadAsync()
        }

        //TOOLBAR
        toolbar = view.findViewById(R.id.toolbar)
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // Shows the Up arrow in the action bar that was just set from this fragment's toolbar.
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Looked up in the activity rather than in this fragment's view, so it may be absent; the
        // safe call then does nothing.
        collapsingToolbar = activity.findViewById(R.id.collapsing_toolbar)
        collapsingToolbar?.setTitleEnabled(false)

        //RECYCLER
        playlistAlbumsRecyclerView = view.findViewById(R.id.playlist_album_recycler_view)
        // The layout manager is set here, before the response listener attaches any adapter.
        setupScreen(activity)

        // Smooth recyclerview scrolling
        if (playlistAlbumsRecyclerView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Nested scrolling lets the list scroll together with a collapsing app bar. It is
                // only set on API 21 and above.
                playlistAlbumsRecyclerView!!.isNestedScrollingEnabled = true
            }
        }

        //Close virtual keyboard when scrolling recyclerview
        playlistAlbumsRecyclerView!!.setOnTouchListener { _, _ ->
            AppController.closeKeyboard(activity)
            // Returning false leaves the touch unconsumed, so the list still scrolls while the
            // keyboard is closed on every touch event.
            false
        }

        //REFRESH
        refreshLayout = view.findViewById(R.id.refresh_playlistAlbums_layout)
        // The retry view stays hidden until a request error leaves no albums, or a parse failure
        // happens while offline.
        refreshLayout!!.visibility = View.GONE
        refreshImage = view.findViewById(R.id.playlistAlbums_refresh_imgView)
        refreshTV = view.findViewById(R.id.playlistAlbums_retry_tv)
        // The image and the text do the same thing: reload when connected, otherwise show a yellow
        // snack on AlbumSongsActivity's layout.
        refreshImage!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showSnack(
                    AlbumSongsActivity.albumSongsLayout,
                    getString(R.string.network_a_must),
                    Color.YELLOW)
            }
        }
        refreshTV!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showSnack(
                    AlbumSongsActivity.albumSongsLayout,
                    getString(R.string.network_a_must),
                    Color.YELLOW)
            }
        }
    }

    /**
     * Called only while this fragment is ConnectivityReceiver's registered listener, from onResume
     * until onDestroy clears it.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    private fun showNetworkMessage(isConnected: Boolean) {
        // The offline snack call is made on every change, whether the connection was gained or
        // lost.
        AppController.showOfflineSnack(AlbumSongsActivity.albumSongsLayout)

        if (isConnected) {
            ThePlugLog.v(PLAYLIST_ALBUMS_FRG_TAG, AppController.appContext.getString(R.string.internet_plugged_in))

            // Example: a load fails offline, so the flag is true and the list is empty. On
            // reconnect the flag is cleared and one load starts. If albums were already listed, a
            // reconnect does nothing.
            if (errorFLAG && playlistAlbumModel!!.isEmpty()) {
                errorFLAG = false
                cGetPlaylistAlbumsThreadAsync()
            }
        } else {
            ThePlugLog.v(PLAYLIST_ALBUMS_FRG_TAG, AppController.appContext.getString(R.string.internet_unplugged))

            errorFLAG = true
        }
    }

    //Set up the activity to present the RecyclerView with a layout
    private fun setupScreen(activity: Activity) {
        val layoutManager = LinearLayoutManager(activity)
        // A vertical linear layout is used, so albums appear as a single column.
        playlistAlbumsRecyclerView!!.layoutManager = layoutManager
        // Tells the RecyclerView that adapter changes do not alter its own size, so it skips
        // re-measuring itself on updates.
        playlistAlbumsRecyclerView!!.setHasFixedSize(true)
    }

    //DETECT IF FRAGMENT IS VISIBLE TO THE USER
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // Writes to MainActivity's static toolbar, which must already be set or the !! throws.
            // The result is the app name, then the separator, then the playlist name.
            MainActivity.mainToolbar!!.title = (getString(R.string.app_name)
                    + getString(R.string.dot_separator) + playlistName)
        }
    }

    //SWIPE REFRESH
    override fun onRefresh() {
        if (playlistAlbumsSwipeRefreshLayout != null) {
            // The spinner is stopped immediately. If a load starts, the task posted by the worker
            // switches it back on.
            playlistAlbumsSwipeRefreshLayout!!.isRefreshing = false
        }
        if (AppController.isNetworkConnected()) {
            // Refetches only when the adapter is missing or empty. With albums already listed, a
            // swipe just calls notifyAdapter and redraws the current data.
            if (playlistAlbumsAdapter == null || playlistAlbumsAdapter!!.itemCount == 0) {
                refreshGet()
            }
        }
        notifyAdapter()
    }

    //REFRESH FRAGMENT
    private fun refreshGet() {
        // The list is emptied before fetching, so the error listener and showNetworkMessage see an
        // empty list while the request is pending.
        playlistAlbumModel!!.clear()
        cGetPlaylistAlbumsThreadAsync()
    }

    /**
     * Inflates the fragment menu layout into the activity's menu hierarchy
     * @param menu is the pre-existing menu associated with MainActivity.
     * @param inflater is the MenuInflater associated with the MainActivity
     * that needs to be used to inflate the fragment's menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Reuses menu_song and hides the three album actions that do not apply to a playlist view.
        inflater.inflate(R.menu.menu_song, menu)

        //Hide album options menu items
        val albumMenuItem = menu.findItem(R.id.menu_album)
        val downloadMenuItem = menu.findItem(R.id.menu_download)
        val addToPlaylistMenuItem = menu.findItem(R.id.menu_add_album_playlist)
        albumMenuItem.isVisible = false
        downloadMenuItem.isVisible = false
        addToPlaylistMenuItem.isVisible = false

        //Hide login/logout if logged in
        val loginMenu = menu.findItem(R.id.menu_login)
        // The login item is shown only while the user is logged out.
        loginMenu.isVisible = !AppController.prefs.isLoggedIn
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // edit user details
            R.id.action_edit_user -> {
                // USER_EMAIL must be set when the edit item is chosen, or the !! throws.
                AppController.loginUserEditDialog(requireActivity(), AppController.USER_EMAIL!!)
            }
            else -> {
            }
        }
        // Always returns the default result, so choosing the edit item is not reported as handled
        // here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * GlobalScope.async runs the body on the default dispatcher. Callers in this file ignore the
     * returned Deferred, so nothing waits for it.
     */
    private fun cGetPlaylistAlbumsThreadAsync(): Deferred<Unit> = GlobalScope.async {
        getPlaylistAlbumsThread()
    }

    private fun getPlaylistAlbumsThread() {
        //Start the fragment activity worker thread
        fragmentAlbumsPlaylistAppWorkerThread?.quit()
        // The previous worker is quit first, so repeated refreshes do not pile up threads.
        fragmentAlbumsPlaylistAppWorkerThread = WorkerThread(PLAYLIST_ALBUMS_FRG_TAG)
        // The worker does no work itself: it posts onto AppController.handler, so the spinner, the
        // views and the Volley request are handled on that handler's thread.
        val setUserPlaylistAlbumsRunnable = Runnable {
            AppController.handler.post {
                if (playlistAlbumsSwipeRefreshLayout != null) {
                    playlistAlbumsSwipeRefreshLayout!!.isRefreshing = true
                }
                getUserPlaylistAlbums(playlistID, PLAYLIST_ALBUMS_FRG_TAG)
            }
            AppController.handler.post {
            }
        }

        fragmentAlbumsPlaylistAppWorkerThread!!.start()
        // The calls run as start, then prepareHandler, then postTask, so the task is only posted
        // once the handler is prepared.
        fragmentAlbumsPlaylistAppWorkerThread!!.prepareHandler()
        //Send a message to the worker thread so its handles the work
        fragmentAlbumsPlaylistAppWorkerThread!!.postTask(setUserPlaylistAlbumsRunnable)
    }

    /**
     * key_value only selects the empty-result behaviour. This fragment passes its own tag, while
     * "AppController:" keeps the activity open and shows the hint instead.
     */
    fun getUserPlaylistAlbums(playlist_id: Int?, key_value: String) {

        // Shows progress and hides the retry view for the length of the request.
        paProgressBar!!.visibility = View.VISIBLE
        if (refreshLayout != null) {
            refreshLayout!!.visibility = View.GONE
        }

        val postRequest = object : StringRequest(Request.Method.POST,
            Constant.API_URL,
            Response.Listener { response ->
                ThePlugLog.i(PLAYLIST_ALBUMS_FRG_TAG, "getUserPlaylistAlbums RESPONSE: $response")
                // Responses that arrive after the fragment is detached are dropped, so
                // requireContext and requireActivity below are not reached then.
                if (!isAdded) return@Listener

                // A non-empty body is parsed. An empty body means the playlist has no albums.
                if (response != null && response.isNotEmpty()) {
                    errorFLAG = false
                    if (playlistAlbumsSwipeRefreshLayout != null) {
                        playlistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                    }
                    paProgressBar!!.visibility = View.GONE

                    // A fresh list is created, and the new adapter below is built from it.
                    playlistAlbumModel = ArrayList<Album>()

                    try {
                        // The body must be a JSON array. Any other shape throws JSONException and
                        // goes to the catch branch.
                        val dataArray = JSONArray(response)
                        for (i in 0 until dataArray.length()) {
                            val jsonPosition = dataArray.getJSONObject(i)
                            val playlistAlbumPosition = Album()

                            // optInt gives 0 and optString gives an empty string for missing keys,
                            // so a partial entry still becomes an Album.
                            playlistAlbumPosition.id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.id))
                            playlistAlbumPosition.image = jsonPosition.optString(
                                AppController.appContext.getString(R.string.image))
                            playlistAlbumPosition.album_name = jsonPosition.optString(
                                AppController.appContext.getString(R.string.album_name))
                            playlistAlbumPosition.artist_id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.artist_id))
                            playlistAlbumPosition.artist_name = jsonPosition.optString(
                                AppController.appContext.getString(R.string.artist_name))
                            playlistAlbumPosition.added = jsonPosition.optString(
                                AppController.appContext.getString(R.string.added))
                            playlistAlbumPosition.album_length = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.album_length))
                            playlistAlbumPosition.year = jsonPosition.optString(
                                AppController.appContext.getString(R.string.year))
                            playlistAlbumPosition.genre_name = jsonPosition.optString(
                                AppController.appContext.getString(R.string.genre_name))
                            playlistAlbumPosition.ndisc = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.ndisc))
                            playlistAlbumPosition.album_file = jsonPosition.optString(
                                AppController.appContext.getString(R.string.album_file))
                            playlistAlbumPosition.playlist_user_id = jsonPosition.optString(
                                AppController.appContext.getString(R.string.playlist_user_id))
                            playlistAlbumPosition.playlist_albums_id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.playlist_albums_id))
                            playlistAlbumPosition.playlist_id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.playlist_id))
                            playlistAlbumPosition.created_at = jsonPosition.optString(
                                AppController.appContext.getString(R.string.created_at))
                            playlistAlbumPosition.playlist_albums_album_id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.playlist_albums_album_id))
                            playlistAlbumPosition.playlist_name = jsonPosition.optString(
                                AppController.appContext.getString(R.string.playlist_name))
                            playlistAlbumPosition.playlist_type_id = jsonPosition.optInt(
                                AppController.appContext.getString(R.string.playlist_type_id))
                            playlistAlbumPosition.playlist_created_at = jsonPosition.optString(
                                AppController.appContext.getString(R.string.playlist_created_at))
                            playlistAlbumPosition.playlist_updated_at = jsonPosition.optString(
                                AppController.appContext.getString(R.string.playlist_updated_at))

                            playlistAlbumModel!!.add(playlistAlbumPosition)

                            //Save playlist image to shared preference
                            val playlistImagePrefs =
                                    AppController.prefs.loadPlaylistImage(
                                            playlistID.toString())
                            // This runs for every entry but always compares against the first
                            // album's image. Example: stored "a.jpg" and first image "b.jpg"
                            // stores "b.jpg" and sets PLAYLIST_AMENDED; later entries then find it
                            // equal and write nothing.
                            if (playlistImagePrefs != null) {
                                if (playlistImagePrefs != playlistAlbumModel!![0].image) {
                                    // IF PLAYLIST IMAGE IS NOT THE SAME UPDATE DESIGN ELEMENTS
                                    AppController.prefs.storePlaylistImage(playlistID.toString(), playlistAlbumModel!![0].image)
                                    ThePlugLog.i(
                                            "AppController:",
                                            "PLAYLIST_PREF: ALBUM: "
                                                    + "Image not the same. UPDATING...")
                                    AppController.PLAYLIST_AMENDED = true
                                }
                            } else {
                                AppController.prefs.storePlaylistImage(
                                        playlistID.toString(), playlistAlbumModel!![0].image)
                                ThePlugLog.i(
                                        "AppController:",
                                        "PLAYLIST_PREF: ALBUM: "
                                                + "Image is NULL. ADDING...")
                            }
                        }
                        // A new adapter is built on every response and stored in the shared
                        // companion field.
                        playlistAlbumsAdapter = PlaylistAlbumsAdapter(
                            requireContext(),
                            playlistAlbumModel!!)
                        // Looked up in the activity and reassigned. If the view is absent, the
                        // adapter is still kept but not attached.
                        playlistAlbumsRecyclerView = requireActivity().findViewById(R.id.playlist_album_recycler_view)
                        if (playlistAlbumsRecyclerView != null) {
                            playlistAlbumsRecyclerView!!.adapter = playlistAlbumsAdapter
                        }

                        // The header image and the update date both come from the first album.
                        if (playlistAlbumsAdapter != null && playlistAlbumsAdapter!!.itemCount > 0) {

                            //check playlist updated date
                            val c: Album =
                                playlistAlbumsAdapter!!.getItemAtPosition(0)

                            //update playlist header image as it changes
                            val playlistImageTemp = c.image
                            val imageUrl = (AppController.baseAlbumImageUrl
                                    + playlistImageTemp)
                            val replacedUrl = (AppController.urlSpace
                                .replace(imageUrl, "%20"))
                            AppController.getAppPlaylistImage(
                                requireActivity().supportFragmentManager,
                                replacedUrl,
                                paImage)

                            //check playlist updated date
                            val playlistUpdatedDatePrefs = AppController.prefs.getString(playlistID.toString())
                            ThePlugLog.i("AppController:", "PLAYLIST_PREF: ALBUM: " + "UPDATED_AT: " + c.playlist_updated_at)
                            // Example: stored "X", server says "Y", 4 albums listed. Then "Y" is
                            // stored and updatePlaylistCount gets the playlist id, 4 and the first
                            // album's image. Equal dates skip both steps.
                            if (c.playlist_updated_at != playlistUpdatedDatePrefs) {
                                // IF PLAYLIST UPDATE DATE IS NOT THE SAME UPDATE DATE AND TRACK COUNT
                                AppController.prefs.putString(playlistID.toString(), c.playlist_updated_at!!)
                                //Update playlist track count and image
                                AppController.updatePlaylistCount(
                                    playlistID,
                                    playlistAlbumsAdapter!!.itemCount,
                                    c.image)

                                ThePlugLog.d(
                                    PLAYLIST_ALBUMS_FRG_TAG,
                                    "PLAYLIST_PREF: Updating date...: "
                                            + c.playlist_updated_at)
                            }
                        }
                        //Check if msg to display from Adapter
                        if (key_value == PLAYLIST_ALBUMS_FRG_TAG) {
                            // For this fragment's own tag, an empty array shows the hint and a
                            // toast, then closes the host activity.
                            if (playlistAlbumsAdapter == null || playlistAlbumsAdapter!!.itemCount == 0) {

                                if (noAlbumPlaylistHint != null) {
                                    noAlbumPlaylistHint!!.visibility = View.VISIBLE
                                }
                                AppController.showToastShort(
                                    activity,
                                    getString(R.string.no_album_playlist_msg))

                                requireActivity().finish()
                            }
                        }
                    } catch (e: JSONException) {
                        // On a parse failure the spinner and progress are stopped and errorFLAG is
                        // set.
                        e.printStackTrace()
                        if (playlistAlbumsSwipeRefreshLayout != null) {
                            playlistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                        }
                        paProgressBar!!.visibility = View.GONE
                        errorFLAG = true
                        // When connected, a no-data toast is shown. When offline, the retry view
                        // appears instead.
                        if (AppController.isNetworkConnected()) {
                            AppController.showToastShort(
                                AppController.appContext,
                                AppController.appContext.getString(R.string.no_data))
                        } else refreshLayout?.visibility = View.VISIBLE
                    }
                } else {
                    // Empty body: only the spinner is stopped here, and the progress bar stays as
                    // it was.
                    if (playlistAlbumsSwipeRefreshLayout != null) {
                        playlistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                    }
                    //Check if msg to display from Adapter
                    if (key_value == "AppController:") {
                        // With "AppController:" the hint is found in the activity and shown, and
                        // the activity stays open. Any other key, including this fragment's tag,
                        // shows a toast and finishes the activity.
                        noAlbumPlaylistHint = requireActivity().findViewById(R.id.no_album_playlist_hint)

                        if (noAlbumPlaylistHint != null) {
                            noAlbumPlaylistHint!!.visibility = View.VISIBLE
                        }
                    } else {
                        AppController.showToastShort(
                            activity,
                            getString(R.string.no_album_playlist_msg))

                        requireActivity().finish()
                    }
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                ThePlugLog.e(PLAYLIST_ALBUMS_FRG_TAG, "getUserPlaylistAlbums: Error getting user playlist albums")
                // The flag lets a later reconnect reload automatically, provided the list is still
                // empty.
                errorFLAG = true
                if (playlistAlbumsSwipeRefreshLayout != null) {
                    playlistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                }
                paProgressBar!!.visibility = View.GONE
                if (refreshLayout != null) {
                    // The retry view appears only when no albums are listed, so previously loaded
                    // data stays visible after a failed refresh.
                    if (playlistAlbumModel!!.isEmpty()) {
                        refreshLayout!!.visibility = View.VISIBLE
                    }
                }
            }) {
            // Sent as POST form fields. USER_ID must be set or the !! throws while the request is
            // being built; a null playlist_id is sent as the text "null".
            override  fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "getuserplaylistalbums"
                val userID = AppController.USER_ID
                params["user_id"] = userID!!
                params["playlist_id"] = playlist_id.toString()

                return params
            }
        }
        // Queued on the app-wide Volley queue; either the Listener or the ErrorListener above
        // handles the result.
        AppController.appInstance.addToRequestQueue(postRequest)
    }

    override fun onDestroy() {
        if (fragmentAlbumsPlaylistAppWorkerThread != null) {
            // Stops the last worker so its thread does not outlive the fragment.
            fragmentAlbumsPlaylistAppWorkerThread!!.quit()
        }
        // Clears the listener only if it is still this instance, so a newer fragment that
        // registered in its own onResume is left in place.
        if (ConnectivityReceiver.connectivityReceiverListener === this) ConnectivityReceiver.connectivityReceiverListener = null
        super.onDestroy()
    }

    //Set fragment title
    override fun onResume() {
            // Besides setting the title, onResume registers this fragment for connectivity changes
            // and resets the bottom sheet load count on every resume.
            requireActivity().setTitle(playlistName)
            collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
            // The collapsing title is turned off again here because the activity's views may have
            // changed since onViewCreated.
            if (collapsingToolbar != null) {
                collapsingToolbar!!.isTitleEnabled = false
            }

            // register connection status listener
            ConnectivityReceiver.connectivityReceiverListener = this

            //Reset bottom sheet reopen flag
            AppController.prefs.resetBSLoadCount()

        // Redraws the shared adapter on each resume, picking up any changes to its list made while
        // paused.
        notifyAdapter()
        super.onResume()
    }

    /**
     * Public and safe to call before any response; it does nothing until an adapter exists.
     */
    fun notifyAdapter() {
        /**
         * Updates the RecyclerView.
         */
        if (playlistAlbumsAdapter != null)
            playlistAlbumsAdapter!!.notifyDataSetChanged()
    }
}
