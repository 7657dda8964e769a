/*
 * Shows the artist list as a searchable staggered grid. The list is served from a copy cached in
 * prefs and replaced from the server through Volley POST requests. When the view is created,
 * loadLocalList shows the cached copy at once. Five seconds later checkArtistsUpdate asks the
 * server for a sync date and either reloads the cache or starts getArtists through
 * cGetArtistsThread, a worker thread and AppController.handler. getArtists parses the response,
 * rewrites the cache and calls loadLocalList again, which builds a new adapter. Search text
 * filters artistModel into the adapter held in the companion object, and a submitted query opens
 * AlbumSongsActivity.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.ArtistsAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Artist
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
 * Registers itself as the swipe-to-refresh listener in onViewCreated and as the search view's
 * query listener in onCreateOptionsMenu.
 */
class ArtistsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    /**
     * Holds the list behind the adapter and the search filter. It stays null until a cached list
     * is loaded or a fetch response arrives, is replaced by each successful response, and is
     * emptied by refreshGet.
     */
    private var artistModel: ArrayList<Artist>? = null
    private var artistRecyclerView: RecyclerView? = null
    private var refreshLayout: RelativeLayout? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    /**
     * Set to true when a fetch fails or its response cannot be parsed, and back to false when a
     * response arrives.
     */
    private var isVisible_NetError_or_loadingData = false
    /**
     * Set to true only when checkArtistsUpdate decides a full fetch is needed, and cleared by
     * getArtists when the previous cache was non-empty.
     */
    private var updateArtistFlag = false
    /**
     * Holds the server sync date while a fetch triggered by checkArtistsUpdate is running. Fetches
     * started from other paths leave it null, so they do not change the stored date.
     */
    private var pendingSyncDate: String? = null
    private var artistsSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Passed to loadLocalList, which hands it to the ArtistsAdapter constructor.
     */
    var mContext: Context? = null

    //Thread
    private var fragmentArtistsWorkerThread: WorkerThread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be attached to an AppCompatActivity by now, otherwise this cast
        // throws.
        mContext = context as AppCompatActivity
        // Without this call onCreateOptionsMenu is never invoked, so the search view and its
        // listener are never set up.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_artists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //first set up before loading the list
        artistsSwipeRefreshLayout = view.findViewById(R.id.artist_fragment)
        // A pull gesture calls onRefresh, which checks the sync date instead of fetching the list
        // directly.
        artistsSwipeRefreshLayout!!.setOnRefreshListener(this)
        artistRecyclerView = view.findViewById(R.id.artist_recycler_view)

        //1. check update 2. load artists list
        AppController.handler.postDelayed({
            // Runs 5000 ms after view creation, and only when a network is present and the app is
            // past its first run.
            if (AppController.isNetworkConnected() && !AppController.getPrefs().firstRun()) checkArtistsUpdate()
        }, (5 * 1000).toLong())
        // Returning false leaves the touch unconsumed, so the list still scrolls while the
        // keyboard is closed.
        artistRecyclerView!!.setOnTouchListener { _, _ ->
            AppController.closeKeyboard(lifecycleActivity as Activity?)
            false
        }
        refreshLayout = view.findViewById(R.id.refresh_artists_layout)
        // Hidden first; loadLocalList shows it only when there is no cache and no network.
        refreshLayout!!.visibility = View.GONE
        // This must come after refreshLayout, artistsSwipeRefreshLayout and artistRecyclerView are
        // assigned, because loadLocalList reads all three.
        loadLocalList(mContext);
        refreshImage = view.findViewById(R.id.artists_refresh_imgView)
        refreshTV = view.findViewById(R.id.artists_retry_tv)
        // The image and the text below act as the same retry control: a forced full fetch when
        // connected, otherwise a snack.
        refreshImage!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showSnack(MainActivity.getMainLayout(), getString(R.string.network_a_must), Color.YELLOW)
            }
        }
        refreshTV!!.setOnClickListener {
            if (AppController.isNetworkConnected()) {
                refreshGet()
            } else {
                AppController.showSnack(MainActivity.getMainLayout(), getString(R.string.network_a_must), Color.YELLOW)
            }
        }
    }

    /**
     * Sends tag=getsyncdate plus the app version and expects a JSON object with success, error and
     * getsyncdate. For example, success "1" leads to the cache comparison below. Success "0" with
     * error "1" reloads the cache, and success "0" with error "0" does nothing. A missing
     * "success" or "error" key throws a JSONException, which is only printed.
     */
    private fun checkArtistsUpdate() {
        val request = object : StringRequest(Method.POST, Constant.API_URL,
                Response.Listener { response ->
                    ThePlugLog.i(ARTISTS_FRAG_TAG, "checkArtistsUpdate RESPONSE: $response")
                    // A null or empty body is ignored, so the list already on screen stays as it
                    // is.
                    if (response != null && response.isNotEmpty()) {
                        try {
                            val main = JSONObject(response)
                            val success = main.getString("success")
                            val error = main.getString("error")
                            if (success.toInt() == 1) { // SUCCESS
                                val getSYNCDATE = main.getJSONObject("getsyncdate")
                                val sync_date = getSYNCDATE.getString(AppController.appContext.getString(R.string.sync_date))
                                // The device id is the tag prefix followed by the platform
                                // ANDROID_ID. It is compared with the value getArtists stores, to
                                // detect a cache written under a different id.
                                val device_id = ARTISTS_FRAG_TAG + Settings.Secure.getString(AppController.appContext.contentResolver, Settings.Secure.ANDROID_ID)
                                val artistDeviceID = AppController.getPrefs().getString(AppController.getArtistPrefID())
                                // The cached list is reused only when both the stored sync date
                                // equals the server's and the stored device id equals this
                                // device's id. Any mismatch, including a missing stored id,
                                // triggers a full fetch, which stores the new date once it succeeds.
                                if (AppController.getPrefs().getString(AppController.getSyncDateArtistPref()) == sync_date && device_id == artistDeviceID) {
                                    loadLocalList(mContext)
                                } else {
                                    // The new sync date is saved only after the fetch succeeds.
                                    pendingSyncDate = sync_date
                                    updateArtistFlag = true
                                    // The fetch starts asynchronously. The response handler
                                    // continues without waiting for it.
                                    cGetArtistsThread()
                                }
                            } else { //Failure
                                if (error.toInt() == 1) {
                                    ThePlugLog.d(ARTISTS_FRAG_TAG, "checkArtistsUpdate: Error getting sync_date")
                                    loadLocalList(mContext)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }, Response.ErrorListener { error ->
            error.printStackTrace()
            // On a transport error only a log entry is written, and whatever loadLocalList showed
            // at start stays visible.
            ThePlugLog.e(ARTISTS_FRAG_TAG, "checkArtistsUpdate: Error checking artist update")
        }) {
            // Volley sends these pairs as the form-encoded POST body.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["tag"] = "getsyncdate"
                params["version"] = AppController.appVersion
                return params
            }
        }

        // Adding request to request queue
        AppController.appInstance.addToRequestQueue(request)
    }

    /**
     * Runs getArtistsThread inside GlobalScope.async, which by default runs on a background
     * dispatcher. The callers in this class never await the returned Deferred.
     */
    fun cGetArtistsThread(): Deferred<Unit> {
        return GlobalScope.async {
            getArtistsThread()
        }
    }

    /**
     * Recreates the worker, then posts a task to it. The task only posts back to
     * AppController.handler, and there the spinner is turned on and getArtists runs, so the views
     * and the Volley request are touched on that handler's thread.
     */
    private fun getArtistsThread() {
        fragmentArtistsWorkerThread?.quit()
        fragmentArtistsWorkerThread = WorkerThread(ARTISTS_FRAG_TAG)
        fragmentArtistsWorkerThread!!.start()
        fragmentArtistsWorkerThread!!.prepareHandler()
        fragmentArtistsWorkerThread!!.postTask(Runnable {
            AppController.handler.post {
                if (artistsSwipeRefreshLayout != null) artistsSwipeRefreshLayout!!.isRefreshing = true
                getArtists()
            }
            AppController.handler.post {
            }
        })
    }

    /**
     * Turns on both loading indicators and hides the retry layout, then sends tag=getartists. A
     * JSON array of artist objects is expected in reply.
     */
    private fun getArtists() {

        if (artistsSwipeRefreshLayout != null)
            artistsSwipeRefreshLayout!!.isRefreshing = true
        // MainActivity must have a progress bar at this point; the !! throws otherwise.
        MainActivity.getMainProgressBar()!!.visibility = View.VISIBLE
        if (refreshLayout != null)
            refreshLayout?.visibility = View.GONE
        val request = object : StringRequest(Method.POST, Constant.API_URL,
                Response.Listener { response ->
                    if (!response.isNullOrEmpty()) {
                        MainActivity.getMainProgressBar()!!.visibility = View.GONE
                        if (artistsSwipeRefreshLayout != null)
                            artistsSwipeRefreshLayout!!.isRefreshing = false
                        if (refreshLayout != null)
                            refreshLayout?.visibility = View.GONE
                        isVisible_NetError_or_loadingData = false
                        AppController.NETWORK_MAIN_REFRESH = false
                        // A fresh list is used, so this response replaces the previous entries
                        // rather than adding to them.
                        artistModel = ArrayList()
                        // Parse each json object into an Artist and collect them in artistModel
                        try {
                            val jsonArray = JSONArray(response)
                            val jsonArraysize = jsonArray.length()
                            if (jsonArraysize > 0) {
                                for (i in 0 until jsonArraysize) {
                                    // Each entry is parsed on its own, so one malformed entry is
                                    // skipped and the rest are kept. Missing keys give 0 from
                                    // optInt and an empty string from optString.
                                    try {
                                        val obj = jsonArray.getJSONObject(i)
                                        val artist = Artist()
                                        artist.artist_id = obj.optInt(AppController.appContext.getString(R.string.artist_id))
                                        artist.artist_name = obj.optString(AppController.appContext.getString(R.string.artist_name))
                                        artist.added = obj.optString(AppController.appContext.getString(R.string.added))
                                        artistModel!!.add(artist)
                                    } catch (ex: JSONException) {
                                        ex.printStackTrace()
                                    }
                                }
                            }
                            val device_id = ARTISTS_FRAG_TAG + Settings.Secure.getString(AppController.appContext.contentResolver, Settings.Secure.ANDROID_ID)
                            val artistDeviceID = AppController.getPrefs().getString(AppController.getArtistPrefID())
                            val sharedPref = AppController.getPrefs().getLoadArtistsList()
                            // The getLoadArtistsList result must not be null. The block runs only
                            // when the previous cache held artists. In that case it clears
                            // updateArtistFlag and saves this device id if it differs. After a
                            // fetch into an empty cache, no id is saved, so the next sync check
                            // sees a mismatch and fetches again.
                            if (sharedPref!!.isNotEmpty()) {
                                if (updateArtistFlag) {
                                    updateArtistFlag = false
                                } else if (device_id != artistDeviceID) {
                                    updateArtistFlag = false
                                }
                                if (device_id != artistDeviceID) AppController.getPrefs().putString(AppController.getArtistPrefID(), device_id)
                            }
                            // The cache is replaced wholesale and then reloaded through
                            // loadLocalList, which builds a new adapter. An empty array stores an
                            // empty list and skips the reload.
                            AppController.getPrefs().removeCachedArtistList()
                            AppController.getPrefs().storeArtistsList(artistModel!!)
                            // Only fetches started by checkArtistsUpdate carry a date, so the
                            // stored date moves forward only after a response arrives.
                            if (pendingSyncDate != null) {
                                AppController.getPrefs().putString(AppController.getSyncDateArtistPref(), pendingSyncDate!!)
                                pendingSyncDate = null
                            }
                            // Reloading after an empty result would find an empty cache and, when
                            // online, start another fetch. This guard stops that repeat.
                            if (artistModel!!.isNotEmpty()) loadLocalList(mContext)
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                            isVisible_NetError_or_loadingData = true
                            MainActivity.getMainProgressBar()!!.visibility = View.GONE
                            if (artistsSwipeRefreshLayout != null)
                                artistsSwipeRefreshLayout!!.isRefreshing = false
                            AppController.NETWORK_MAIN_REFRESH = true
                            if (refreshLayout != null)
                                refreshLayout?.visibility = View.VISIBLE
                            if (AppController.isNetworkConnected())
                                AppController.showToastShort(lifecycleActivity as Context?, AppController.appContext.getString(R.string.no_data))
                        }
                    }
                }, Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(ARTISTS_FRAG_TAG, "getArtists: Error getting artists")
            isVisible_NetError_or_loadingData = true
            MainActivity.getMainProgressBar()!!.visibility = View.GONE
            if (artistsSwipeRefreshLayout != null)
                artistsSwipeRefreshLayout!!.isRefreshing = false
            if (refreshLayout != null)
                refreshLayout?.visibility = View.VISIBLE
        }) {
            // Unlike the sync check, this request sends no version.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["tag"] = "getartists"
                return params
            }
        }

        // Adding request to request queue
        AppController.appInstance.addToRequestQueue(request)
    }

    /**
     * The spinner stops at once. getArtists turns it back on if the sync check decides a fetch is
     * needed.
     */
    override fun onRefresh() {
        if (artistsSwipeRefreshLayout != null) {
            artistsSwipeRefreshLayout!!.isRefreshing = false
        }
        checkArtistsUpdate()
    }

    /**
     * Forces a full fetch regardless of the sync date. Because this path does not set
     * pendingSyncDate, the stored date is not changed by it.
     */
    private fun refreshGet() {

        if (artistModel != null) {
            artistModel!!.clear()
        }
        cGetArtistsThread()
    }


    private fun setupScreen() {
        // Masking keeps only the size bits of screenLayout, which are compared with the size
        // constants below.
        val sl = AppController.appInstance.getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (artistRecyclerView != null) {
            // Picks the column count from the screen size bucket. A NORMAL screen gets
            // spanCount_NORMAL_3, and any value not listed falls to the same count in the else
            // branch.
            when (sl) {
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> {
                    val gridLayoutManager1 = StaggeredGridLayoutManager(AppController.spanCount_XLARGE_5, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager1
                }
                Configuration.SCREENLAYOUT_SIZE_UNDEFINED -> {
                    val gridLayoutManager0 = StaggeredGridLayoutManager(AppController.spanCount_UNDEFINED_5, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager0
                }
                Configuration.SCREENLAYOUT_SIZE_LARGE -> {
                    val gridLayoutManager2 = StaggeredGridLayoutManager(AppController.spanCount_LARGE_4, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager2
                }
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> {
                    val gridLayoutManager3 = StaggeredGridLayoutManager(AppController.spanCount_NORMAL_3, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager3
                }
                Configuration.SCREENLAYOUT_SIZE_SMALL -> {
                    val gridLayoutManager4 = StaggeredGridLayoutManager(AppController.spanCount_SMALL_2, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager4
                }
                else -> {
                    val gridLayoutManager = StaggeredGridLayoutManager(AppController.spanCount_NORMAL_3, StaggeredGridLayoutManager.VERTICAL)
                    artistRecyclerView!!.layoutManager = gridLayoutManager
                }
            }
            // Each call replaces the layout manager and sets the same keyboard-closing touch
            // listener as onViewCreated.
            artistRecyclerView!!.setOnTouchListener { _, _ ->
                AppController.closeKeyboard(lifecycleActivity as Activity?)
                false
            }
        }
    }

    /**
     * The menu is not inflated here. The login, hashtag and search items must already be in it, or
     * findItem returns null and the property access throws. The login item shows only while logged
     * out, and the hashtag item is hidden if either ad-free flag is true.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.findItem(R.id.menu_login).isVisible = !AppController.getPrefs().isLoggedIn()
        val hashTagItem = menu.findItem(R.id.action_hashtag)
        val isAdFreePurchased = AppController.getPrefs().getBoolean(getString(R.string.key_adfree))
        val isAdFreeIntro = AppController.getPrefs().getBoolean(getString(R.string.intox_adfree))
        if (isAdFreePurchased || isAdFreeIntro)
            hashTagItem.isVisible = false
        val searchItem = menu.findItem(R.id.action_search)
        // Stored in the companion, so filter and onDestroy see the view from the latest menu
        // creation.
        artistSearchView = searchItem.actionView as SearchView
        artistSearchView!!.setOnQueryTextListener(this)
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (artistSearchView != null) {
            artistSearchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
            // Each time the menu is rebuilt the query is emptied and the view collapsed, so an old
            // filter text is not carried over.
            artistSearchView!!.setQuery("", false)
            artistSearchView!!.clearFocus()
            artistSearchView!!.onActionViewCollapsed()
        }
        AppController.closeKeyboard(lifecycleActivity as Activity?)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_refresh) {
            if (AppController.isNetworkConnected()) {
                // Recreating the activity rebuilds this fragment, which runs the cache load and
                // the delayed sync check again.
                requireActivity().recreate()
            } else {
                AppController.showSnack(MainActivity.getMainLayout(), AppController.appContext.getString(R.string.network_a_must), Color.YELLOW)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Filters the current artistModel on each keystroke and pushes the result into the shared
     * adapter. Returning true marks the change as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (artistModel != null) {
            val filterModelList = filter(artistModel!!, newText)
            if (artistsAdapter != null) artistsAdapter?.setFilter(filterModelList)
        }
        return true
    }

    /**
     * The extra uses the same string resource as both key and value. Returning false lets
     * SearchView also perform its default submit action.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Open AlbumSongsActivity with the submitted search query
        val i = Intent(lifecycleActivity as Context?, AlbumSongsActivity::class.java)
        i.putExtra(getString(R.string.search_song_key), getString(R.string.search_song_key))
        i.putExtra("query", query)
        startActivity(i)
        return false
    }

    /**
     * Does a case-insensitive substring match in the default locale, so an empty query keeps every
     * artist. For example, "LAKE" becomes "lake" and matches "Blue Lake". Each artist_name must be
     * non-null.
     */
    private fun filter(models: List<Artist>, query: String): List<Artist> {
        var query = query
        query = query.lowercase(Locale.getDefault())
        val filteredModelList: MutableList<Artist> = ArrayList()
        for (artist in models) {
            val text = artist.artist_name!!.lowercase(Locale.getDefault())
            if (text.contains(query)) {
                filteredModelList.add(artist)
            }
        }
        if (artistSearchView != null) {
            // While the search view is expanded, the layout manager is rebuilt and the list
            // scrolled to the top before the caller applies the filtered list. This requires the
            // view to exist.
            if (artistSearchView!!.isIconified) {
                return filteredModelList
            } else {
                setupScreen()
                artistRecyclerView!!.scrollToPosition(0)
            }
        }
        return filteredModelList
    }

    /**
     * Clearing the companion fields drops the static references to this fragment's search view and
     * adapter, which would otherwise stay reachable after it is gone.
     */
    override fun onDestroy() {
        if (fragmentArtistsWorkerThread != null)
            fragmentArtistsWorkerThread!!.quit()
        artistSearchView = null
        artistsAdapter = null
        super.onDestroy()
    }

    /**
     * Works on the shared adapter and does nothing while none exists.
     */
    fun notifyAdapter() {
        if (artistsAdapter != null) artistsAdapter!!.notifyDataSetChanged()
    }

    /**
     * Handles three cases. A non-empty cache becomes artistModel behind a new adapter, with the
     * layout set only while the fragment is added. An empty cache with a network starts a fetch.
     * An empty cache offline shows the retry layout, but only if nothing was ever loaded into
     * artistModel.
     */
    private fun loadLocalList(mContext: Context?) {
        // load the list of artists from the local list
        val artistsList: ArrayList<Artist>? = AppController.getPrefs().getLoadArtistsList()
        if (artistsList?.isNotEmpty()!! && artistsList.size > 0) {
            artistModel = artistsList
            if (artistsSwipeRefreshLayout != null)
                artistsSwipeRefreshLayout!!.isRefreshing = false
            // The context must be non-null here. A new adapter is built on each load, so earlier
            // filter results are dropped.
            artistsAdapter = ArtistsAdapter(mContext!!, artistModel!!)
            artistRecyclerView?.adapter = artistsAdapter
            if (this.isAdded) setupScreen()
        } else if (AppController.isNetworkConnected()) { //theres no locally stored artists list, check for network conn. and get artists list from web

            cGetArtistsThread() //store it in local memory after load
        } else { //theres no locally stored artists list, and no network conn, so we show error screen
            if (artistModel == null && refreshLayout != null)
                refreshLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * These fields are static and shared by every instance of this fragment. ARTISTS_FRAG_TAG is
     * used as the log tag, the worker thread name and the device id prefix.
     */
    companion object {
        const val ARTISTS_FRAG_TAG = "ArtistsFragment:"
        var artistSearchView: SearchView? = null
        var artistsAdapter: ArtistsAdapter? = null
    }
}
