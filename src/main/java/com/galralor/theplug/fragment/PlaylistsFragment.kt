/*
 * Shows the user's playlists in a staggered grid, filling it first from the list cached in
 * preferences and fetching from the server when that cache is stale or empty. When the view is
 * created it loads the cache and, if the device is online and the user is logged in, asks the
 * server for the latest sync stamp. checkPlaylistUpdate compares that stamp and a device key with
 * stored preferences and calls cGetPlaylistsThread only when they differ or the cache is empty.
 * The fetch goes through a WorkerThread that posts to AppController.handler, where getPlaylists
 * sends the request, parses the JSON array, replaces the cache and stored stamps, and then redraws
 * through loadLocalList. The adapter and search view are held in the companion object, so every
 * instance reads and replaces the same ones.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings.Secure
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.OnQueryTextListener
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

import com.android.volley.Response
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.PlaylistAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread

import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own swipe-refresh and search-query listener. Every view field stays null until
 * onViewCreated assigns it, which is why the network callbacks use safe calls on them.
 */
class PlaylistsFragment : Fragment(), OnRefreshListener, OnQueryTextListener {
    private var refreshLayout: RelativeLayout? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    private var addPlaylistHint: TextView? = null
    private var playlistsSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var playlistRecyclerView: RecyclerView? = null
    /**
     * A new worker is created for each fetch. The previous one is quit first, and onDestroy quits
     * whichever one is current.
     */
    private var fragmentPlaylistWorkerThread: WorkerThread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Menu on AppBar
        if (AppController.prefs.isLoggedIn) {
            // The options-menu callbacks below are enabled only if the login flag is set at the
            // moment the fragment is created.
            setHasOptionsMenu(true)
        } else {
            setHasOptionsMenu(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addPlaylistHint = view.findViewById(R.id.add_playlist_hint)
        // The hint stays hidden until a load finds no playlists or the parse fails.
        addPlaylistHint!!.visibility = View.GONE

        playlistRecyclerView = view.findViewById(R.id.playlist_recycler_view)

        //Swipe routine
        //Swipe down to refresh
        playlistsSwipeRefreshLayout = view.findViewById(R.id.playlist_fragment_SwipeRefresh)
        // A swipe goes to onRefresh, which refetches only while PLAYLIST_AMENDED is set.
        playlistsSwipeRefreshLayout!!.setOnRefreshListener(this)

        //Playlist Refresh Layout || IMG Views & TextViews
        refreshLayout = view.findViewById(R.id.refresh_playlist_layout)
        // The retry layout is shown only by the error listener in getPlaylists.
        refreshLayout!!.visibility = View.GONE
        refreshImage = view.findViewById(R.id.playlist_refresh_imgView) as ImageView
        refreshTV = view.findViewById(R.id.playlist_retry_tv) as TextView
        // Both retry views refetch with a null stamp. For example, if the stored stamp is "U_A_S",
        // it stays "U_A_S" after this fetch, so the next update check with the same server stamp
        // just loads the cache.
        refreshImage!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                //IF NO NETWORK CONNECTION ERROR SHOWN
                AppController.showSnack(
                    MainActivity.getMainLayout(),
                    getString(R.string.network_a_must),
                    Color.YELLOW
                )
                playlistsSwipeRefreshLayout?.isRefreshing = false
            }
        }
        refreshTV!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                //IF NO NETWORK CONNECTION ERROR SHOWN
                AppController.showSnack(
                    MainActivity.getMainLayout(),
                    getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
        }

        // The cached list is shown first. If the cache is empty, loadLocalList starts a fetch
        // itself.
        loadLocalList(requireActivity())

        //Check for playlist updates
        if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
            // With an empty cache, both loadLocalList above and this check can start a fetch.
            // getPlaylistsThread quits the older worker when the second one starts.
            checkPlaylistUpdate(requireActivity())
        }

    }


    /**
     * Called once an adapter is attached. It hides the main progress bar, stops the swipe spinner
     * and picks the grid's column count from the screen-size bucket. MainActivity's progress bar
     * must exist, because the !! throws otherwise.
     */
    fun setupScreen() {
        // Hide main progress bar
        val mainProgressBar = MainActivity.getMainProgressBar()
        mainProgressBar!!.visibility = View.GONE

        //Stop SwipeRefresh
        playlistsSwipeRefreshLayout?.isRefreshing = false

        //Set up screen configuration
        val xlargeTest = AppController.appInstance.resources
            .configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // screenLayout is masked so that only its size bits remain. A normal-size screen uses
        // spanCount_NORMAL_3 columns, and any size not listed falls back to that same count.
        if (playlistRecyclerView != null) {
            when (xlargeTest) {
                Configuration.SCREENLAYOUT_SIZE_UNDEFINED -> playlistRecyclerView!!.layoutManager =
                    StaggeredGridLayoutManager(
                        AppController.spanCount_UNDEFINED_5,
                        StaggeredGridLayoutManager.VERTICAL
                    )
                Configuration.SCREENLAYOUT_SIZE_SMALL -> playlistRecyclerView!!.layoutManager =
                    StaggeredGridLayoutManager(
                        AppController.spanCount_SMALL_2, StaggeredGridLayoutManager.VERTICAL
                    )
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> playlistRecyclerView!!.layoutManager =
                    StaggeredGridLayoutManager(
                        AppController.spanCount_NORMAL_3, StaggeredGridLayoutManager.VERTICAL
                    )
                Configuration.SCREENLAYOUT_SIZE_LARGE -> playlistRecyclerView!!.layoutManager =
                    StaggeredGridLayoutManager(
                        AppController.spanCount_LARGE_4, StaggeredGridLayoutManager.VERTICAL
                    )
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> playlistRecyclerView!!.layoutManager =
                    StaggeredGridLayoutManager(
                        AppController.spanCount_XLARGE_5, StaggeredGridLayoutManager.VERTICAL
                    )
                else -> playlistRecyclerView!!.layoutManager = StaggeredGridLayoutManager(
                    AppController.spanCount_NORMAL_3, StaggeredGridLayoutManager.VERTICAL
                )
            }

            //This closes any visible keyboard to enable the recyclerView
            playlistRecyclerView!!.setOnTouchListener { _: View?, _: MotionEvent? ->
                // Hide keyboard
                AppController.closeKeyboard(activity)
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // items still get taps; the listener only closes the keyboard.
                false
            }
        }
    }


    /**
     * Runs getPlaylistsThread in a GlobalScope coroutine, which is not tied to the fragment's
     * lifecycle. The Deferred completes once the task is handed to the worker, not when the
     * network reply arrives, and no caller here awaits it.
     */
    fun cGetPlaylistsThread(act: Activity?, updatedAtDate: String?): Deferred<Unit> {
        return GlobalScope.async { getPlaylistsThread(act, updatedAtDate) }
    }

    /**
     * updatedAtDate is the sync stamp that getPlaylists saves after a successful parse. It is null
     * when the caller has no new stamp.
     */
    fun getPlaylistsThread(act: Activity?, updatedAtDate: String?) {

        val getPlaylistBackgroundThread = Runnable { // THREAD BELOW
            // The worker thread does no fetching itself. It posts the login check and getPlaylists
            // to AppController.handler, and that handler's looper runs them.
            AppController.handler.post { // THREAD BELOW
                // Login is checked when the posted task runs, not when the worker starts. When
                // logged out, the only effect is stopping the spinner.
                if (AppController.prefs.isLoggedIn) { //user logged in - start getPlaylists request
                    getPlaylists(act, updatedAtDate)
                } else {
                    // User Not-Logged - Set prerequisites GONE
                    playlistsSwipeRefreshLayout?.isRefreshing = false
                }
            }
            // THREAD ABOVE
            AppController.handler.post { // Runnable after Handler intentionally left blank - Not-Used
            }
        }



        // Quitting the old worker does not reach a task it has already posted to
        // AppController.handler, so an earlier getPlaylists call can still run after this.
        fragmentPlaylistWorkerThread?.quit()
        fragmentPlaylistWorkerThread = WorkerThread(PLAYLIST_FRG_TAG)
        fragmentPlaylistWorkerThread!!.start()
        // The thread is started before prepareHandler is called, and the task is posted only after
        // the handler is prepared.
        fragmentPlaylistWorkerThread!!.prepareHandler()
        fragmentPlaylistWorkerThread!!.postTask(getPlaylistBackgroundThread)

    }

    /**
     * Sends the playlist request and, on a reply, rebuilds the grid and the preference cache.
     * updatedAtDate becomes the stored stamp only when it is not null.
     */
    private fun getPlaylists(act: Activity?, updatedAtDate: String?) {
        //Show Spinner
        if (!AppController.PLAYLIST_AMENDED) {
            // While PLAYLIST_AMENDED is set, the swipe spinner is not turned on and only the main
            // progress bar shows.
            playlistsSwipeRefreshLayout?.isRefreshing = true
        }
        // Show main progress bar
        val mainProgressBar = MainActivity.getMainProgressBar()
        mainProgressBar!!.visibility = View.VISIBLE

        // Hide the Retry UI
        refreshLayout?.visibility = View.GONE
        //Request playlists from server
        val stringReqGetPlaylists =
            GetPlaylistsRequest(Response.Listener<String> { response ->
                // Response handler update
                ThePlugLog.i(PLAYLIST_FRG_TAG, "getPlaylists RESPONSE: $response")

                //Close refreshSpinner & loading spinner
                MainActivity.getMainProgressBar()!!.visibility = View.GONE
                playlistsSwipeRefreshLayout?.isRefreshing = false

                //Hide the Retry UI
                refreshLayout?.visibility = View.GONE

                // An empty reply skips parsing and shows the add-playlist hint. A non-empty reply
                // clears NETWORK_MAIN_REFRESH, and the catch below sets it back to true if the
                // text is not a valid JSON array.
                if (response != null && response.isNotEmpty()) {
                    //UPDATE UI - PLAYLIST RETURNED
                    addPlaylistHint?.visibility = View.GONE

                    //  Set Main Refresh to false
                    AppController.NETWORK_MAIN_REFRESH = false

                    //INITIALIZE PLAYLIST ARRAYLIST FOR STORING
                    val playlistStored: ArrayList<Playlist> =
                        ArrayList()
                    val responseArray: JSONArray
                    try {
                        //Parse response array
                        responseArray = JSONArray(response)
                        val responseLength = responseArray.length()

                        // An empty array skips the loop, so playlistStored stays empty and the
                        // add-playlist hint is shown below.
                        if (responseLength > 0) {

                            //Parse each playlist object
                            var i = 0
                            // Reads indexes 0 to responseLength - 1 and breaks after the last one.
                            // For example, a three-item array adds items 0, 1 and 2 and stops when
                            // i + 1 reaches 3.
                            while (true) {
                                // An element that is not a JSON object throws JSONException, which
                                // aborts the whole parse into the catch below.
                                val playlistRootObject = responseArray.getJSONObject(i)
                                val playlistListItem = Playlist()
                                // The JSON keys come from string resources. optInt and optString
                                // return 0 and "" for a missing key, so an incomplete object still
                                // produces a Playlist.
                                playlistListItem.id =
                                    playlistRootObject.optInt(AppController.appContext.getString(R.string.id))
                                playlistListItem.playlist_name =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.playlist_name))
                                playlistListItem.playlist_type_id =
                                    playlistRootObject.optInt(AppController.appContext.getString(R.string.playlist_type_id))
                                playlistListItem.user_id =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.user_id))
                                playlistListItem.item_count =
                                    playlistRootObject.optInt(AppController.appContext.getString(R.string.item_count))
                                playlistListItem.created_at =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.created_at))
                                playlistListItem.updated_at =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.updated_at))
                                playlistListItem.playlist_type_name =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.playlist_type_name))
                                playlistListItem.playlist_image =
                                    playlistRootObject.optString(AppController.appContext.getString(R.string.playlist_image))
                                playlistStored.add(playlistListItem)
                                if (i + 1 >= responseLength) {
                                    break
                                }
                                i++
                            }
                        }
                        if (this.isAdded || act != null) {
                            // The new adapter goes into the shared companion field, so
                            // notifyAdapter and the search filter act on this fetched list.
                            playlistAdapter = PlaylistAdapter(
                                act!!,
                                playlistStored
                            )
                            playlistRecyclerView = act.findViewById(R.id.playlist_recycler_view)
                        }
                        playlistRecyclerView?.adapter =
                            playlistAdapter
                        playlistAdapter?.notifyDataSetChanged()
                        // The device key is the tag followed by ANDROID_ID. When it differs from
                        // the stored key, checkPlaylistUpdate refetches instead of loading the
                        // cache.
                        val thisDevice = "$PLAYLIST_FRG_TAG${
                            Secure.getString(
                                AppController.appContext.contentResolver,
                                Secure.ANDROID_ID
                            )
                        }"

                        //Get stored date&deviceID from sharedPreferences
                        val storedDevice = AppController.prefs.getString(AppController.getPlaylistPrefID())
                        val latestPlaylistUpdatedAt = AppController.prefs.getString(AppController.getPlaylistUpdatePref())


                        // Save updatedAtDate,deviceID to sharedPreferences if data has changed
                        if (latestPlaylistUpdatedAt != updatedAtDate || AppController.PLAYLIST_AMENDED || thisDevice != storedDevice) {
                            // The stamps are rewritten when the stored stamp differs, the list was
                            // amended or the device key changed. A null updatedAtDate, as passed
                            // by the refresh paths, leaves the stored stamp as it was.
                            if (updatedAtDate != null) {
                                AppController.prefs.putString(
                                    AppController.getPlaylistUpdatePref(), updatedAtDate
                                )
                            }
                            if (thisDevice != storedDevice) {
                                AppController.prefs.putString(
                                    AppController.getPlaylistPrefID(),
                                    thisDevice
                                )
                            }
                        }

                        // Replace cached playlists with the fetched ones
                        AppController.prefs.removeCachedPlaylist()
                        // The cache is cleared and then rewritten, so later cache loads and
                        // searches see exactly the fetched list, even when it is empty.
                        // PLAYLIST_AMENDED is then cleared, but only on this successful path;
                        // after a JSONException it stays set, so onRefresh can still refetch.
                        AppController.prefs.storePlaylist(playlistStored)

                        //Reset PLAYLIST_AMENDED
                        AppController.PLAYLIST_AMENDED = false

                        // An empty list shows the hint directly, because calling loadLocalList
                        // with an empty cache would start another fetch. A non-empty list is
                        // redrawn from the cache just stored, and setupScreen runs there.
                        if (playlistStored.isEmpty()) {
                            refreshLayout?.visibility = View.GONE
                            addPlaylistHint?.visibility = View.VISIBLE
                        } else loadLocalList(act!!)
                    } catch (e: JSONException) {
                        // A bad reply leaves the cache and the stored stamps untouched. The
                        // spinner and the progress bar were already stopped above.
                        e.printStackTrace()
                        AppController.NETWORK_MAIN_REFRESH = true
                        addPlaylistHint?.visibility = View.VISIBLE
                    }
                } else {
                    // Playlist is null or empty string
                    playlistsSwipeRefreshLayout?.isRefreshing = false
                    // Display Add Playlist text
                    addPlaylistHint?.visibility = View.VISIBLE
                }
            },
                Response.ErrorListener { error -> // error
                    error.printStackTrace()
                    // On a network or server error, the cache and the grid stay as they were, and
                    // the retry image and text become visible so the user can tap them to refetch.
                    playlistsSwipeRefreshLayout?.isRefreshing = false
                    MainActivity.getMainProgressBar()?.visibility = View.GONE
                    refreshLayout?.visibility = View.VISIBLE
                    ThePlugLog.e(PLAYLIST_FRG_TAG, "getPlaylists: Error getting playlists")
                })
        //Execute
        AppController.appInstance.addToRequestQueue(stringReqGetPlaylists)
    }

    /**
     * Asks the server for the latest playlist stamps and decides whether to fetch the list again
     * or just show the cache.
     */
    private fun checkPlaylistUpdate(act: Activity?) {
        val stringReqPlaylistUpdate =
            CheckPlaylistUpdateRequest(Response.Listener<String> { response ->
                // Response handler update
                ThePlugLog.i(PLAYLIST_FRG_TAG, "checkPlaylistUpdate RESPONSE: $response")
                // An empty reply is ignored entirely, and the spinner and progress bar keep their
                // current state.
                if (response != null && response.isNotEmpty()) {
                    //STOP REFRESH SIGN
                    playlistsSwipeRefreshLayout?.isRefreshing = false

                    // Hide main progress bar
                    val mainProgressBar = MainActivity.getMainProgressBar()
                    mainProgressBar!!.visibility = View.GONE

                    //CONVERT RESPONSE STRING TO JSON OBJECT
                    val jObj: JSONObject
                    // getString throws JSONException, which is caught below, when success, error
                    // or any stamp key is missing.
                    try {
                        //Pass String to Obj
                        jObj = JSONObject(response)

                        //GET FIRST RESPONSES
                        val res = jObj.getString("success")
                        val err = jObj.getString("error")
                        val mSuccess = res.toInt()

                        //GET PLAYLIST RESPONSE JSON OBJECT
                        if (mSuccess == 1) {
                            // The three stamps are read only when success is 1. Any other value
                            // falls through to the error branch below.
                            val playlistObject =
                                jObj.getJSONObject(AppController.appContext.getString(R.string.playlist))
                            val updatedAtDateReceived =
                                playlistObject.getString(AppController.appContext.getString(R.string.updated_at))
                            val playlistAlbumCreatedAtReceived =
                                playlistObject.getString(AppController.appContext.getString(R.string.playlist_albums_created_at))
                            val playlistSongCreatedAtReceived =
                                playlistObject.getString(AppController.appContext.getString(R.string.playlist_songs_created_at))
                            // The three stamps are joined into one sync key. For example, "U", "A"
                            // and "S" give "U_A_S", so a change in the playlists, their albums or
                            // their songs changes the key.
                            val latestPlaylistSync = "$updatedAtDateReceived" +
                                    "_$playlistAlbumCreatedAtReceived" +
                                    "_$playlistSongCreatedAtReceived"
                            // Built the same way as the device key in getPlaylists, so the two can
                            // be compared with the stored value.
                            val thisDevice = "$PLAYLIST_FRG_TAG${
                                Secure.getString(
                                    AppController.appContext.contentResolver,
                                    Secure.ANDROID_ID
                                )
                            }"
                            val storedDevice = AppController.prefs.getString(AppController.getPlaylistPrefID())
                            val latestPlaylistUpdatedAt = AppController.prefs.getString(AppController.getPlaylistUpdatePref())

                            ThePlugLog.i(
                                PLAYLIST_FRG_TAG,
                                "checkPlaylistUpdate: UPDATED AT: $updatedAtDateReceived"
                            )
                            ThePlugLog.i(
                                PLAYLIST_FRG_TAG,
                                "checkPlaylistUpdate: PREF VALUE: $latestPlaylistSync"
                            )
                            // The value is compared with the text "null" because getString turns a
                            // JSON null into that string.
                            if (updatedAtDateReceived == "null") {
                                //if the playlist has no items, updatedAtDateReceived
                                //comes back "null" - in this case show Add playlist
                                //hint on ui
                                // Hide refresh Retry UI
                                refreshLayout?.visibility = View.GONE

                                // Display Add Playlist text
                                addPlaylistHint?.visibility = View.VISIBLE
                            } else {

                                // latestPlaylistSync is the preference that controls if
                                // new audio has been sync.

                                //If sync value or deviceID changed, or no local list, fetch playlists, else load local list
                                if (!(latestPlaylistUpdatedAt == latestPlaylistSync
                                            && thisDevice == storedDevice)
                                    || AppController.prefs.loadPlaylist!!.isEmpty()) {
                                    // Reached when the stored key differs from the sync key, the
                                    // device key changed or the cache is empty. The sync key is
                                    // passed on so that getPlaylists stores it after a successful
                                    // parse. Otherwise the cache is shown as it is.
                                    cGetPlaylistsThread(
                                        act,
                                        latestPlaylistSync
                                    )
                                } else loadLocalList(act)
                            }
                        } else {
                            // An error value of 1 shows the cached list. Any other value leaves
                            // the screen unchanged.
                            if (err.toInt() == 1) {
                                // Server could not return the sync date
                                ThePlugLog.d(
                                    PLAYLIST_FRG_TAG,
                                    "checkPlaylistUpdate: Error getting sync_date"
                                )
                                loadLocalList(act)
                            }
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only printed, so whatever loadLocalList showed
                        // earlier stays on screen.
                        e.printStackTrace()
                    }
                }
            },
                Response.ErrorListener { error -> // error
                    error.printStackTrace()
                    // Only logs the error; the cached grid shown in onViewCreated stays, and no
                    // retry UI appears.
                    ThePlugLog.e(
                        PLAYLIST_FRG_TAG,
                        "checkPlaylistUpdate: Error checking playlist update"
                    )
                })
        //Execute Request
        AppController.appInstance.addToRequestQueue(stringReqPlaylistUpdate)
    }

    /**
     * The swipe spinner is stopped at once. A refetch happens only when the device is online and
     * PLAYLIST_AMENDED is set, so in every other case a swipe has no further effect.
     */
    override fun onRefresh() {
        //Stop Swipe Loading Indicator
        playlistsSwipeRefreshLayout?.isRefreshing = false

        //RUN UPDATE ROUTINE
        if (AppController.isNetworkConnected() && AppController.PLAYLIST_AMENDED) { //Check internet
            cGetPlaylistsThread(requireActivity(), null)
        }
    }

    /**
     * Used by the retry views. It passes a null stamp, so the stored sync stamp is kept.
     */
    private fun refreshGet() {
        cGetPlaylistsThread(requireActivity(), null)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When this page becomes visible and the list was amended elsewhere, the list is
        // refetched. A null stamp is passed, so only the device key and the cache are updated.
        if (isVisibleToUser && AppController.PLAYLIST_AMENDED) {
            cGetPlaylistsThread(requireActivity(), null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //MENU ON APPBAR - HIDE LOGIN
        val loginItem = menu.findItem(R.id.menu_login)
        // The login item is visible only while the user is logged out.
        loginItem.isVisible = !AppController.prefs.isLoggedIn

        //MENU ON APPBAR - HIDE HASHTAG MAIN SUPERPLUG MENU ITEM
        val hashtagItem = menu.findItem(R.id.action_hashtag)
        // The hashtag item is hidden when either ad-free flag is stored as true.
        if (AppController.prefs.getBoolean(getString(R.string.key_adfree))
            || AppController.prefs.getBoolean(getString(R.string.intox_adfree))
        ) {
            hashtagItem.isVisible = false
        }

        //MENU ON APPAR - SEARCH
        val searchItem = menu.findItem(R.id.action_search)
        // The search view is kept in the companion object so that filter can check whether it is
        // expanded.
        playlistSearchView = searchItem.actionView as SearchView
        playlistSearchView!!.setOnQueryTextListener(this)
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (playlistSearchView != null) {
            playlistSearchView!!.setSearchableInfo(
                searchManager.getSearchableInfo(
                    requireActivity().componentName
                )
            )
            // Each time the menu is built, the search view is reset to an empty, unfocused and
            // collapsed state.
            playlistSearchView!!.setQuery("", false)
            playlistSearchView!!.clearFocus()
            playlistSearchView!!.onActionViewCollapsed()
        }

        // HIDE KEYBOARD
        AppController.closeKeyboard(activity)
    }


    //Search
    override fun onQueryTextChange(newText: String): Boolean {
        // Filters the cached list, not the adapter's current items, so deleting characters widens
        // the results again. An empty cache leaves the adapter as it is.
        val loadPlaylist = AppController.prefs.loadPlaylist!!
        if (loadPlaylist.isNotEmpty()) {
            val filteredModelList: ArrayList<Playlist> = filter(loadPlaylist, newText)
            playlistAdapter?.setFilter(filteredModelList)
        }
        return true
    }


    /**
     * A submitted query does not filter the grid. It opens AlbumSongsActivity with the search key,
     * used both as the extra's name and as its value, plus the query text.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {

        //PASS SEARCHQUERY TO NEW ALBUMSONGSACTIVITY AND RUN SEARCHQUERY
        val goToAlbumSongsActivity =
            Intent(activity, AlbumSongsActivity::class.java)
        goToAlbumSongsActivity.putExtra(
            getString(R.string.search_song_key),
            getString(R.string.search_song_key)
        )
        goToAlbumSongsActivity.putExtra("query", query)
        startActivity(goToAlbumSongsActivity)
        // Returning false lets the SearchView also run its default submit handling.
        return false
    }

    /**
     * Case-insensitive substring match on playlist_name. For example, "Rock" matches "classic rock
     * mix", and an empty query matches every playlist. Each playlist_name must be non-null,
     * because the !! throws otherwise.
     */
    private fun filter(
        models: ArrayList<Playlist>,
        query: String
    ): ArrayList<Playlist> {
        var query = query
        query = query.lowercase(Locale.getDefault())
        val filteredModelList: ArrayList<Playlist> = ArrayList()
        for (model in models) {
            val text = model.playlist_name!!.lowercase(Locale.getDefault())
            if (text.contains(query)) {
                filteredModelList.add(model)
            }
        }
        //Reset layout and scroll to top while searchView is open
        if (playlistSearchView != null)
            // While the search view is expanded, the layout is reapplied and the list scrolled to
            // the top, so the matches show from the first position.
            if (!playlistSearchView!!.isIconified
            ) {
                setupScreen()
                playlistRecyclerView!!.scrollToPosition(0)
            }

        return filteredModelList
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //MENU ON APPBAR - REFRESH PLAYLIST
        if (item.itemId == R.id.action_refresh) {
            if (AppController.isNetworkConnected()) {
                // Recreating the activity rebuilds this fragment, which reloads the cache and
                // reruns the update check. The result of super is returned, so the item is not
                // reported as handled here.
                requireActivity().recreate()
            } else {
                //IF NO NETWORK CONNECTION ERROR SHOWN
                AppController.showSnack(
                    MainActivity.getMainLayout(),
                    getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Quit thread
        if (fragmentPlaylistWorkerThread != null) {
            // Stops the current worker. A task it has already posted to AppController.handler is
            // not covered by this.
            fragmentPlaylistWorkerThread!!.quit()
        }
        super.onDestroy()
    }

    /**
     * Redraws the shared adapter without rebuilding it, for callers that changed its data in
     * place.
     */
    fun notifyAdapter() {
        if (playlistAdapter != null) { //Refresh list if adapter is defined
            playlistAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shows the cached playlists. An empty cache starts a fetch with a null stamp instead of
     * drawing anything.
     */
    private fun loadLocalList(act: Activity?) {
        //Stop refresh sign
        playlistsSwipeRefreshLayout?.isRefreshing = false

        //Load local list (from sharedPrefs) into RV
        val localPlaylistList = AppController.prefs.loadPlaylist!!
        if (localPlaylistList.isEmpty()) { //test to restore Playlists if stored Playlists is empty
            cGetPlaylistsThread(act, null)
        } else if (localPlaylistList.isEmpty()) {
            //Hide refresh Retry UI
            refreshLayout?.visibility = View.GONE
            // Display Add Playlist text
            addPlaylistHint?.visibility = View.VISIBLE
        } else {
            // A new adapter is built from the cached list each time, and the RecyclerView is
            // looked up again through the activity.
            if (this.isAdded || act != null) {
                //Populate the Recycler View
                playlistRecyclerView = act!!.findViewById(R.id.playlist_recycler_view)
                playlistAdapter = PlaylistAdapter(act, localPlaylistList)
            }
            playlistRecyclerView?.adapter = playlistAdapter

            //Set up layout
            setupScreen()
        }
    }

    /**
     * These fields belong to the class, not to one instance, so a recreated fragment starts with
     * the adapter and search view left by the previous one until it replaces them.
     */
    companion object {
        const val PLAYLIST_FRG_TAG = "PlaylistsFragment:"
        var playlistAdapter: PlaylistAdapter? = null
        var playlistSearchView: SearchView? = null
    }
}
