/*
 * Shows the album catalogue in a RecyclerView, either as a list or as a staggered grid sized to
 * the screen, filled from the album list cached in prefs and refreshed from the server through
 * Volley. When the view is created, loadLocalList shows the cache or, if the cache is empty and
 * the network is up, starts a fetch. Five seconds later checkAlbumsUpdate asks the server for its
 * sync date and then either reloads the cache or runs getAlbums through a worker thread. getAlbums
 * parses the JSON array into albumModel, replaces the cached list, saves the pending sync date and
 * calls loadLocalList again, which builds the adapter, sorts if asked and sets the layout manager.
 * The search view and both adapters are held in the companion object, shared by all instances, and
 * onDestroy clears them.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.AlbumsAdapter
import com.galralor.theplug.adapter.ArtistAlbumsAdapter
import com.galralor.theplug.app.AppController.Companion.NETWORK_MAIN_REFRESH
import com.galralor.theplug.app.AppController.Companion.albumPrefID
import com.galralor.theplug.app.AppController.Companion.appContext
import com.galralor.theplug.app.AppController.Companion.appInstance
import com.galralor.theplug.app.AppController.Companion.appVersion
import com.galralor.theplug.app.AppController.Companion.closeKeyboard
import com.galralor.theplug.app.AppController.Companion.defaultPrefs
import com.galralor.theplug.app.AppController.Companion.handler
import com.galralor.theplug.app.AppController.Companion.isNetworkConnected
import com.galralor.theplug.app.AppController.Companion.prefs
import com.galralor.theplug.app.AppController.Companion.showSnack
import com.galralor.theplug.app.AppController.Companion.showToastShort
import com.galralor.theplug.app.AppController.Companion.spanCount_LARGE_4
import com.galralor.theplug.app.AppController.Companion.spanCount_NORMAL_3
import com.galralor.theplug.app.AppController.Companion.spanCount_SMALL_2
import com.galralor.theplug.app.AppController.Companion.spanCount_UNDEFINED_5
import com.galralor.theplug.app.AppController.Companion.spanCount_XLARGE_5
import com.galralor.theplug.app.AppController.Companion.syncDatePref
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own swipe-refresh listener and search-text listener, so onRefresh, onQueryTextChange
 * and onQueryTextSubmit are called by the SwipeRefreshLayout and SearchView it registers itself
 * with.
 */
class AlbumsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * Set in onCreate from the host activity and passed to loadLocalList, which hands it to the
     * adapters it builds.
     */
    var mContext: Context? = null
    /**
     * Retry panel: hidden on view creation and whenever a fetch starts, shown when the album JSON
     * can't be parsed or when there is no cache, no network and no albumModel yet.
     */
    private var improv_wifi_off_Layout: RelativeLayout? = null
    private var improv_wifi_off_refresh_tv: TextView? = null
    private var improv_wifi_off_refresh_imgView: ImageView? = null

    /**
     * Read once in onCreate; true picks the ArtistAlbumsAdapter and a LinearLayoutManager, false
     * picks the AlbumsAdapter and a staggered grid.
     */
    private var prefDisplayAlbumAsList: Boolean = false
    /**
     * Album order pref: "1" sorts by album name ascending, "2" descending, and null or "0" leaves
     * the server order.
     */
    private var prefAlbumDisplayOrder: String? = null

    /**
     * Set to true when the album response is not a parseable JSON array.
     */
    private var errorFLAG: Boolean = false
    /**
     * Remote sync date waiting to be saved; set by checkAlbumsUpdate before a fetch, written to
     * syncDatePref by getAlbums only after the new list is stored, then reset to null. Fetches
     * started from elsewhere leave it null, so they don't move the saved sync date.
     */
    private var pendingSyncDate: String? = null

    /**
     * Replaced on each fetch; the previous thread is quit first, and onDestroy quits the last one.
     */
    private var albumsWorkerThread: WorkerThread? = null
    /**
     * Album list on screen: the cached list after loadLocalList, or the freshly parsed list during
     * getAlbums. sortAlbums and filter both read it.
     */
    private var albumModel: ArrayList<Album>? = null
    private var albumsRecyclerView: RecyclerView? = null
    private var albumsSwipeRefreshLayout: SwipeRefreshLayout? = null


    /**
     * Reads the two display prefs here, before any view exists, so the list or grid choice and the
     * sort order stay fixed for the fragment's lifetime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not an AppCompatActivity.
        mContext = context as AppCompatActivity

        prefDisplayAlbumAsList = defaultPrefs.getBooleanFalse(
            appContext.getString(R.string.key_display_album_as_list)
        ) // user pref
        prefAlbumDisplayOrder = defaultPrefs.getString(
            appContext.getString(R.string.key_album_display_order)) // user pref


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    /**
     * Wires the views, shows whatever is cached, and then schedules a delayed server check so that
     * the first draw doesn't wait on the network.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lets onCreateOptionsMenu and onOptionsItemSelected be called for this fragment.
        setHasOptionsMenu(true)

        // setup refresh layout for recyclerview
        albumsSwipeRefreshLayout = view.findViewById<View>(R.id.album_fragment_SwipeRefresh) as SwipeRefreshLayout?
        albumsSwipeRefreshLayout!!.setOnRefreshListener(this)

        // recycler view
        albumsRecyclerView = view.findViewById<View>(R.id.album_recycler_view) as RecyclerView?

        loadLocalList(mContext)

        // delay update check by 5 seconds
        handler.postDelayed({
            // The check runs only if the device is online when the five seconds end and
            // prefs.firstRun() returns false.
            if (isNetworkConnected() && !prefs.firstRun()) {
                checkAlbumsUpdate()
            }
        }, 5000)

        // setup wifi off layout
        /**
         * Improv
         * -----------------------------------------------
         */

        improv_wifi_off_Layout = view.findViewById<View>(R.id.refresh_albums_layout) as RelativeLayout?
        improv_wifi_off_Layout!!.setVisibility(View.GONE)
        // The retry image and the retry text share one handler: with a network they clear
        // albumModel and fetch again, without one they show a yellow snackbar.
        improv_wifi_off_refresh_imgView = view.findViewById<View>(R.id.albums_refresh_imgView) as ImageView?
        improv_wifi_off_refresh_tv = view.findViewById<View>(R.id.albums_retry_tv) as TextView?
        improv_wifi_off_refresh_imgView!!.setOnClickListener {
            if (isNetworkConnected()) {
                refreshGet()
            } else {
                showSnack(
                    MainActivity.getMainLayout(), appContext.getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
        }
        improv_wifi_off_refresh_tv!!.setOnClickListener {
            if (isNetworkConnected()) {
                refreshGet()
            } else {
                showSnack(
                    MainActivity.getMainLayout(), appContext.getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
        }
    }


    /**
     * Picks the layout manager from the list pref and the screen-size bucket, then adds a touch
     * listener that closes the keyboard. It is re-run by loadLocalList and by filter while the
     * search view is open.
     */
    private fun setupScreen() {
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bucket (undefined,
        // small, normal, large or xlarge) that the when block below switches on.
        val screenSize = appInstance.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        if (albumsRecyclerView != null) {
            if (prefDisplayAlbumAsList) {

                // List
                val mLayoutManager = LinearLayoutManager(lifecycleActivity)
                albumsRecyclerView!!.setLayoutManager(mLayoutManager)

            } else {

                // Grid
                when (screenSize) {
                    // Each bucket gets its own span count from AppController; any bucket not
                    // listed falls back to the normal count.
                    Configuration.SCREENLAYOUT_SIZE_UNDEFINED -> {
                        val mLayoutManager_UNDEFINED = StaggeredGridLayoutManager(
                                spanCount_UNDEFINED_5,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_UNDEFINED)
                    }
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                        val mLayoutManager_SMALL = StaggeredGridLayoutManager(
                                spanCount_SMALL_2,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_SMALL)
                    }
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> {
                        val mLayoutManager_NORMAL = StaggeredGridLayoutManager(
                                spanCount_NORMAL_3,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_NORMAL)
                    }
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> {
                        val mLayoutManager_LARGE = StaggeredGridLayoutManager(
                                spanCount_LARGE_4,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_LARGE)
                    }
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> {
                        val mLayoutManager_XLARGE = StaggeredGridLayoutManager(
                                spanCount_XLARGE_5,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_XLARGE)
                    }
                    else -> {
                        val mLayoutManager_NORMAL_DEFAULT = StaggeredGridLayoutManager(
                                spanCount_NORMAL_3,
                                StaggeredGridLayoutManager.VERTICAL)
                        albumsRecyclerView!!.setLayoutManager(mLayoutManager_NORMAL_DEFAULT)
                    }
                }
            }

            // The listener returns false, so the touch is not consumed and the RecyclerView still
            // scrolls after the keyboard is closed.
            albumsRecyclerView!!.setOnTouchListener(View.OnTouchListener { v, event ->
                closeKeyboard(lifecycleActivity as Activity?)

                false
            })
        }
    }

    /**
     * Asks the server for its sync date and decides whether the cached list is still current; it
     * only reads and compares values and leaves the fetching to getAlbums.
     */
    private fun checkAlbumsUpdate() {
        val strReq = object : StringRequest(Request.Method.POST,
            Constant.API_URL, Response.Listener<String> { response ->
                ThePlugLog.i(ALBUMS_FRAG_TAG, "checkAlbumsUpdate RESPONSE: $response")
                if (response != null && response.length > 0) {
                    try {
                        val jObj = JSONObject(response)
                        // getString throws JSONException when the key is missing, so a reply
                        // without "success" or "error" ends in the catch below and nothing else
                        // happens.
                        val success = jObj.getString("success")
                        val error = jObj.getString("error")

                        if (Integer.parseInt(success) == 1) {
                            val sync_date = jObj.getJSONObject("getsyncdate")
                            // The name of the sync-date field inside the "getsyncdate" object
                            // comes from a string resource.
                            val remote_sync_date = sync_date.getString(appContext.getString(R.string.sync_date))

                            // The device checkpoint is ALBUMS_FRAG_TAG followed by the device's
                            // ANDROID_ID; getAlbums builds the same string and stores it under
                            // albumPrefID, so these two compare equal once a fetch has saved it.
                            val android_id = ALBUMS_FRAG_TAG + Settings.Secure.getString(appContext.getContentResolver(),
                                Settings.Secure.ANDROID_ID)
                            val prefAlbumId = prefs.getString(albumPrefID)

                            // CHECK POINT
                            if ((prefs.getString(syncDatePref) == remote_sync_date
                                        && android_id == prefAlbumId
                                        && prefs.getInt(appContext.getString(R.string.key_update_album_value)) != 1)
                            ) {

                                // All three hold: the saved sync date equals the remote one, the
                                // checkpoint matches this device, and the update flag is not 1.
                                // The cache is current, so it is just shown again.
                                loadLocalList(mContext)
                            } else {

                                // The new sync date is saved only after the fetch succeeds.
                                pendingSyncDate = remote_sync_date
                                cGetAlbumsThread()
                            }
                        } else {
                            // When success is not 1 the cache is shown only if error is 1; any
                            // other error value leaves the screen as it is.
                            if (Integer.parseInt(error) == 1) {
                                ThePlugLog.d(ALBUMS_FRAG_TAG, "checkAlbumsUpdate: Error getting sync_date")
                                loadLocalList(mContext)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }, Response.ErrorListener { error ->
            error.printStackTrace()
            if (isNetworkConnected()) {
                // Failure toasts are shown only while the device is online, so an offline failure
                // stays silent.
                showToastShort(lifecycleActivity as Context?, "Error checking albums update")
            }
        }) {

            // Volley sends these as form fields of the POST body; the server picks its action from
            // "tag".
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "getsyncdate"
                params["version"] = appVersion

                return params
            }
        }
        // Adding request to request queue
        appInstance.addToRequestQueue(strReq)
    }


    /**
     * Runs getAlbumsThread on a GlobalScope coroutine and returns its Deferred; the callers here
     * don't wait on it.
     */
    fun cGetAlbumsThread(): Deferred<Unit> {
        return GlobalScope.async { getAlbumsThread() }
    }

    /**
     * Replaces any running worker thread with a new one named after the tag; the new thread is
     * started, its handler prepared and then the task posted, in that order.
     */
    private fun getAlbumsThread() {
        /**
         * setup worker thread with param
         * start and prepare handler
         */

        albumsWorkerThread?.quit()
        albumsWorkerThread = WorkerThread(ALBUMS_FRAG_TAG)
        // run
        val task = Runnable {

            // The task itself only posts back through the shared AppController handler, which
            // turns the spinner on and calls getAlbums.
            handler.post( Runnable {

                if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(true)
                getAlbums()
            })
            handler.post(Runnable {

            })
        }
        // finish
        albumsWorkerThread!!.start()
        albumsWorkerThread!!.prepareHandler()
        albumsWorkerThread!!.postTask(task)
    }

    /**
     * Fetches the full album list, replaces the cached list with it and redraws from the cache. It
     * shows the progress indicators first and clears them on every reply and every error.
     */
    private fun getAlbums() {

        val prefUpdateAlbumAuto = prefs.getInt(appContext.getString(R.string.key_update_album_value)) // user pref
        // The swipe spinner is also turned on here when the update pref is 0, on top of the call
        // made in getAlbumsThread.
        if (prefUpdateAlbumAuto == 0) {
            if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(true)
        }
        // show progress and hide refresh layout
        MainActivity.getMainProgressBar()!!.visibility = View.VISIBLE
        if (improv_wifi_off_Layout != null) improv_wifi_off_Layout!!.setVisibility(
            View.GONE
        )


        val strReq = object : StringRequest(
            Request.Method.POST,
            Constant.API_URL, Response.Listener<String> { response ->
                // Indicators are cleared for every response, empty body or not.
                if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(false)
                MainActivity.getMainProgressBar()?.visibility = View.GONE
                // An empty or null body only clears the indicators: the cache, albumModel and the
                // adapters stay untouched.
                if (response != null && response.length > 0) {

                    /**
                     * parse remote albums into albumModel
                     * get local string ID - prefs.getString(albumPrefID)
                     * get cached date of latest item - prefs.loadAlbumsList[0].added
                     * get remote date of latest item - albumModel[0].added
                     * compare dates - SimpleDateFormat("yyyy-MM-dd"), added, .after()
                     * compare local, remote IDs
                     * IF new date is greater, IDs differ or update is forced - store ID check point, reset update flag
                     * remove existing local list from storage
                     * serialize and store
                     * setup list - load from prefs list
                     */

                    albumModel = ArrayList()
                    // Catches a body that is not a JSON array; each single album has its own inner
                    // catch.
                    try {
                        // catch exception if any
                        val jArray = JSONArray(response)
                        val jArrayLen = jArray.length()

                        // opt* getters return 0 or an empty string for missing keys, so a partial
                        // object still becomes an Album, and only an element that is not an object
                        // is skipped.
                        if (jArrayLen > 0) {
                            // loop through albums
                            for (i in 0 until jArrayLen) {
                                try {
                                    val obj = jArray.getJSONObject(i)
                                    // Album field names are string resources, so the JSON keys
                                    // have to match those resource values.
                                    val album = Album()

                                    // add to album model
                                    album.id = obj.optInt(appContext.getString(R.string.id))
                                    album.album_name = obj.optString(appContext.getString(R.string.album_name))
                                    album.artist_name = obj.optString(appContext.getString(R.string.artist_name))
                                    album.artist_id = obj.optInt(appContext.getString(R.string.artist_id))
                                    album.year = obj.optString(appContext.getString(R.string.year))
                                    album.album_length = obj.optInt(appContext.getString(R.string.album_length))
                                    album.image = obj.optString(appContext.getString(R.string.image))
                                    album.ndisc = obj.optInt(appContext.getString(R.string.ndisc))
                                    album.added = obj.optString(appContext.getString(R.string.added))
                                    album.genre_name = obj.optString(appContext.getString(R.string.genre_name))
                                    album.album_file = obj.optString(appContext.getString(R.string.album_file))
                                    /* ---------------------------- */
                                    album.playlist_user_id = obj.optString(appContext.getString(R.string.playlist_user_id))
                                    album.playlist_albums_id = obj.optInt(appContext.getString(R.string.playlist_albums_id))
                                    album.playlist_id = obj.optInt(appContext.getString(R.string.playlist_id))
                                    album.created_at = obj.optString(appContext.getString(R.string.created_at))
                                    album.playlist_albums_album_id = obj.optInt(appContext.getString(R.string.playlist_albums_album_id))
                                    album.playlist_name = obj.optString(appContext.getString(R.string.playlist_name))
                                    album.playlist_type_id = obj.optInt(appContext.getString(R.string.playlist_type_id))
                                    album.playlist_created_at = obj.optString(appContext.getString(R.string.playlist_created_at))
                                    album.playlist_updated_at = obj.optString(appContext.getString(R.string.playlist_updated_at))
                                    albumModel!!.add(album)


                                } catch (e: JSONException) {
                                    // A bad element is skipped and the indicators are cleared, but
                                    // the loop goes on with the next element.
                                    e.printStackTrace()
                                    MainActivity.getMainProgressBar()!!.visibility = View.GONE
                                    // stop animation (In case of exception)
                                    if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(
                                        false
                                    )
                                }

                            }
                        }

                        /**
                         * compare dates - SimpleDateFormat("yyyy-MM-dd"), added, .after()
                         * compare local, remote IDs
                         */

                        val android_id = ALBUMS_FRAG_TAG + Settings.Secure.getString(appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID)
                        // Both sides of the comparison use the first item's added date: element 0
                        // of the cached list and element 0 of the new one.
                        val prefAlbumId = prefs.getString(albumPrefID)
                        val LoadAlbumsList = prefs.loadAlbumsList

                        // Runs only when both lists have items; if either is empty, no checkpoint
                        // is written and the flag is not reset, but the new list is still stored
                        // below.
                        if (LoadAlbumsList!!.isNotEmpty() && albumModel!!.isNotEmpty()) {
                            val localDate = LoadAlbumsList[0].added!!
                            val remoteDate = albumModel!![0].added!!

                            // Only the yyyy-MM-dd part is compared, so two items added on the same
                            // day parse to equal Dates and after() returns false.
                            val dt = SimpleDateFormat("yyyy-MM-dd")
                            var prefLocalDate: Date? = null
                            var prefRemoteDate: Date? = null
                            try {

                                prefRemoteDate = dt.parse(remoteDate)
                                prefLocalDate = dt.parse(localDate)

                                if (prefRemoteDate != null) {
                                    // With no newer date, no forced update (flag not 1) and a
                                    // matching checkpoint, nothing is written here; the cache is
                                    // still replaced below whichever branch is taken.
                                    if (!prefRemoteDate.after(prefLocalDate)
                                        && !(prefs.getInt(appContext.getString(R.string.key_update_album_value)) == 1)
                                        && android_id == prefAlbumId
                                    ) {

                                        // DON'T PROCEED
                                    } else {
                                        // PROCEED

                                        // set new ID check point
                                        if (android_id != prefAlbumId) {
                                            // Writes the checkpoint only when it differs, and then
                                            // the flag goes back to 0 so that the next
                                            // checkAlbumsUpdate doesn't force a fetch again.
                                            prefs.putString(albumPrefID, android_id)
                                        }
                                        prefs.putInt(appContext.getString(R.string.key_update_album_value), 0) // reset auto flag
                                    }
                                }

                            } catch (e: ParseException) {
                                // An unparseable date skips the checkpoint and flag writes, but
                                // the list is still stored.
                                e.printStackTrace()
                            }

                        }

                        /**
                         * remove existing local list from storage
                         * serialize and store
                         * setup list - load from prefs list
                         */
                        prefs.removeCachedAlbumsList()
                        // The old cache is removed before the new list is stored, so the stored
                        // list holds only this response.
                        prefs.storeAlbumsList(albumModel!!)
                        // The sync date is saved only now, after the store, so a failed or
                        // unparsed fetch leaves the old date and the next check fetches again.
                        pendingSyncDate?.let { prefs.putString(syncDatePref, it) }
                        pendingSyncDate = null
                        // An empty result removes the adapter so that no stale albums stay on
                        // screen; otherwise loadLocalList redraws from the list just stored.
                        if (albumModel!!.isNotEmpty()) loadLocalList(mContext) else albumsRecyclerView?.adapter = null

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorFLAG = true // parse error in getAlbums
                        MainActivity.getMainProgressBar()!!.visibility = View.GONE
                        // stop animation (In case of exception)
                        if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(
                            false
                        )
                        // Sets the AppController NETWORK_MAIN_REFRESH flag when the album JSON
                        // fails to parse.
                        NETWORK_MAIN_REFRESH = true
                        if (improv_wifi_off_Layout != null) improv_wifi_off_Layout!!.setVisibility(
                            View.VISIBLE
                        )
                        // Toast if network is on
                        if (isNetworkConnected()) {
                            showToastShort(appContext as Context?, appContext.getString(R.string.no_data))
                        }
                    }


                }
            }, Response.ErrorListener { error ->
            error.printStackTrace()
            if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(false)
            MainActivity.getMainProgressBar()?.visibility = View.GONE
            if (isNetworkConnected()) {
                showToastShort(lifecycleActivity as Context?, "Error getting albums")
            }
        }) {

            // Only "tag" is sent here; checkAlbumsUpdate also sends the app version.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "getalbums"
                ThePlugLog.i(ALBUMS_FRAG_TAG, "getAlbums PARAMS: $params")

                return params
            }
        }
        // Adding request to request queue
        appInstance.addToRequestQueue(strReq)
    }

    /**
     * Sort if order prefValue isn't 0
     * "1" sorts by album name ascending, "2" descending
     * Retrieve position of the former first item in list, when sorting is complete
     */
    private fun sortAlbums() {
        // Both branches read albumModel[0], so albumModel must hold at least one album;
        // loadLocalList calls this only when the cache is not empty.
        var position = 0
        if (prefAlbumDisplayOrder != null) {
            if (prefAlbumDisplayOrder == "1") { // Asc
                val currentTopVisibleItem = albumModel!![0].id
                // String.compareTo is case-sensitive and compares code points, so an upper-case
                // "Zebra" sorts before a lower-case "apple".
                albumModel!!.sortWith( Comparator { o1: Album, o2: Album -> o1.album_name!!.compareTo(o2.album_name!!) })
                // Finds where the album that was first before sorting ended up, matched by id.
                for (i in albumModel!!.indices) {
                    if (currentTopVisibleItem == albumModel!![i].id) {
                        position = i
                        break
                    }
                }

            } else if (prefAlbumDisplayOrder == "2") { // Desc
                val currentTopVisibleItem = albumModel!![0].id
                albumModel!!.sortWith( Comparator { o1: Album, o2: Album -> o2.album_name!!.compareTo(o1.album_name!!) })
                for (i in albumModel!!.indices) {
                    if (currentTopVisibleItem == albumModel!![i].id) {
                        position = i
                        break
                    }
                }

            }
        }
        // Sorting happens in place on albumModel, then both adapters are told to redraw.
        notifyAdapter()
    }

    /**
     * Stops the pull spinner at once; if a fetch is needed, getAlbumsThread and getAlbums turn it
     * on again.
     */
    override fun onRefresh() {
        if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(false)
        checkAlbumsUpdate()
    }

    /**
     * Empties albumModel in place before fetching, then starts the worker-thread fetch without
     * checking the sync date first.
     */
    private fun refreshGet() {
        if (albumModel != null) albumModel!!.clear()
        cGetAlbumsThread()

    }

    /**
     * The refresh action recreates the whole activity, which runs this fragment's setup again.
     * Every item returns true, so all items are marked as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.action_refresh) {

            if (isNetworkConnected()) {
                requireActivity().recreate()
            } else {
                showSnack(
                    MainActivity.getMainLayout(), appContext.getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
        }
        return true
    }

    /**
     * Builds the menu state each time the menu is created: login and hashtag visibility, then the
     * search view, then the keyboard.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        /**
         * Toggle visibility of menu login
         */
        menu.findItem(R.id.menu_login).setVisible(!prefs.isLoggedIn) // user pref
        val hashtag = menu.findItem(R.id.action_hashtag)
        hashtag?.let { hashtagItem ->
            /**
             * Check for ad free app
             * Toggle visibility of Hashtag adFree button
             * Hide hashtag menu if paid or ad intox pro
             */
            val adFreeON = prefs.getBoolean(getString(R.string.key_adfree)) // user pref
            val intoxAdFree = prefs.getBoolean(getString(R.string.intox_adfree)) // user pref

            // Either ad-free pref being true hides the hashtag item; it is never made visible
            // again here.
            if (adFreeON || intoxAdFree) {
                hashtagItem.isVisible = false
            }
            /**
             * END OF ADFREE APP
             */
        }


        val searchViewItem = menu.findItem(R.id.action_search)
        // The search view is stored in the companion object; filter reads its iconified state and
        // onDestroy clears it.
        albumSearchView = searchViewItem.actionView as SearchView
        albumSearchView!!.setOnQueryTextListener(this)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager

        albumSearchView?.let {
            albumSearchView!!.setSearchableInfo(
                searchManager.getSearchableInfo(requireActivity().componentName)
            )
            // Clears any old query and collapses the view, so the menu always opens with the
            // search closed.
            albumSearchView!!.setQuery("", false)
            albumSearchView!!.clearFocus()
            albumSearchView!!.onActionViewCollapsed() // hide SV controls
        }


        // close keyboard
        closeKeyboard(lifecycleActivity as Activity?)
    }

    /**
     * Filters the current albumModel on every keystroke and hands the result to whichever adapter
     * matches the display pref; the unused adapter is null, so its call is skipped.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        albumModel?.let {
            /**
             * if NOT grid display albums as list
             * filter list adapter
             * else
             * filter grid adapter
             */

            if (prefDisplayAlbumAsList) {

                val filteredLayoutModelList = filter(it, newText)
                albumsListAdapter?.setFilter(filteredLayoutModelList)

            } else {

                val filteredLayoutModelList = filter(it, newText)
                albumsAdapter?.setFilter(filteredLayoutModelList)
            }
        }
        return true
    }

    /**
     * Opens AlbumSongsActivity with the search key as both extra name and value, plus the raw
     * query. Returning false lets the SearchView also perform its default action.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        val intentSearchSongsInAlbums = Intent(lifecycleActivity as Context?, AlbumSongsActivity::class.java)
        intentSearchSongsInAlbums.putExtra(
            appContext.getString(R.string.search_song_key),
            appContext.getString(R.string.search_song_key)
        )
        intentSearchSongsInAlbums.putExtra("query", query)
        startActivity(intentSearchSongsInAlbums)
        return false
    }

    // case insensitive search method for SearchView
    private fun filter(models: ArrayList<Album>, query: String): ArrayList<Album> {

        // Both the query and the names are lowercased with the default locale, so the match
        // ignores case; an empty query is contained in every name and returns all albums.
        val lowerCaseQuery = query.lowercase(Locale.getDefault())
        val filteredModelList = ArrayList<Album>()

        for (model in models) {
            // Example: the query "drive" matches an album named "Night Drive" or any album whose
            // artist name contains "drive".
            val lowerCaseTitle = model.album_name!!.lowercase(Locale.getDefault())
            val artistTitle = model.artist_name!!.lowercase(Locale.getDefault())

            if (lowerCaseTitle.contains(lowerCaseQuery) || artistTitle.contains(lowerCaseQuery)) {
                filteredModelList.add(model)
            }
        }
        /**
         * Check if SearchView is not collapsed
         * setupScreen and scroll to the position zero(0) item
         */
        if (albumSearchView != null && !albumSearchView!!.isIconified()) {
            // While the search view is open, each filter pass re-applies the layout manager and
            // jumps to the first row, so results start at the top.
            setupScreen()
            albumsRecyclerView!!.scrollToPosition(0)
        }

        return filteredModelList
    }


    /**
     * Companion fields outlive the fragment, so the search view and the adapters are cleared here
     * along with the worker thread.
     */
    override fun onDestroy() {
        albumsWorkerThread?.quit()
        albumSearchView = null
        albumsAdapter = null
        albumsListAdapter = null
        super.onDestroy()
    }


    /**
     * Only one adapter is normally set, so the other call does nothing.
     */
    fun notifyAdapter() {
        albumsAdapter?.notifyDataSetChanged()
        albumsListAdapter?.notifyDataSetChanged()
    }

    /**
     * Shows the cached list if it has items; otherwise it starts a fetch when online, or shows the
     * retry panel when offline and nothing has loaded yet.
     */
    private fun loadLocalList(mContext: Context?) {
        val LoadAlbumsList = prefs.loadAlbumsList

        // check if list is NOT null and has items
        if (!(LoadAlbumsList!!.isNullOrEmpty()) && (LoadAlbumsList.size) > 0) {

            // albumModel becomes the cached list itself, and that same list is passed to the
            // adapter built below.
            albumModel = LoadAlbumsList
            // stop refresh layout
            if (albumsSwipeRefreshLayout != null) albumsSwipeRefreshLayout!!.setRefreshing(false)

            if (prefDisplayAlbumAsList) {
                albumsListAdapter = ArtistAlbumsAdapter(mContext!!, albumModel!!)
                if (albumsRecyclerView != null) albumsRecyclerView!!.setAdapter(albumsListAdapter)
            } else {
                albumsAdapter = AlbumsAdapter(mContext!!, albumModel!!)
                if (albumsRecyclerView != null) albumsRecyclerView!!.setAdapter(albumsAdapter)
            }

            // Sorting runs after the adapter is set, so notifyAdapter inside sortAlbums redraws
            // the sorted order.
            if (prefAlbumDisplayOrder != null && prefAlbumDisplayOrder != "0") {
                sortAlbums()
            }

            // The layout manager is set last, after the adapter and any sorting.
            setupScreen()


        } else {
            // network available
            if (isNetworkConnected()) {
                // start request
                cGetAlbumsThread()
            } else if (albumModel == null){
                // Notify user
                if (improv_wifi_off_Layout != null) improv_wifi_off_Layout!!.setVisibility(
                    View.VISIBLE
                )

            }
        }
    }

    companion object {

        /**
         * Used as the log tag, the worker thread name and the prefix of the device checkpoint
         * stored under albumPrefID.
         */
        const val ALBUMS_FRAG_TAG = "AlbumsFragment:"
        /**
         * Search Subclass
         */
        var albumSearchView: SearchView? = null
        /**
         * Adapter
         */
        var albumsAdapter: AlbumsAdapter? = null
        /**
         * Shared across all instances of this fragment; onDestroy sets them back to null.
         */
        var albumsListAdapter: ArtistAlbumsAdapter? = null

    }

}
