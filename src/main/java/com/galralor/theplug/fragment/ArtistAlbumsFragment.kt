/*
 * Shows one artist's albums in a list under a header image, and fetches them from the API with a
 * Volley POST request. onViewCreated reads the artist id and name, loads the header image with
 * Picasso, and queues the first fetch. The fetch starts a GlobalScope coroutine, which starts a
 * WorkerThread, which posts to AppController.handler to run getArtistAlbums. The response callback
 * parses a JSON array into Album objects and sets a new adapter. errorFLAG ties the request
 * callbacks to the connectivity callback: a failure, or going offline, sets it, and a reconnect
 * while the list is empty triggers a new fetch.
 */
package com.galralor.theplug.fragment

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
import com.galralor.theplug.adapter.ArtistAlbumsAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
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
import org.json.JSONObject

/**
 * Registers itself as ConnectivityReceiver's listener in onResume. onDestroy clears that
 * registration only if this instance is still the one registered, so a newer instance's
 * registration survives.
 */
class ArtistAlbumsFragment : Fragment(),
    SwipeRefreshLayout.OnRefreshListener, ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        const val ARTIST_ALBUMS_FRG_TAG = "ArtistAlbumsFragment:"
        /**
         * Shared by every instance and reassigned in each onViewCreated, so the callbacks use the
         * progress bar of the most recently created view. It is set before the first fetch is
         * queued, which matters because getArtistAlbums and its callbacks dereference it with !!.
         */
        var abProgressBar: ProgressBar? = null
    }

    var toolbar: Toolbar? = null
    var artistAlbumsRecyclerView: RecyclerView? = null
    /**
     * A successful non-empty response replaces this with a new list. The error listener checks it
     * for emptiness to decide on the retry layout, and showNetworkMessage checks it to decide on a
     * refetch.
     */
    var artistAlbumModel: ArrayList<Album> = ArrayList()

    var artistAlbumsAdapter: ArtistAlbumsAdapter? = null
    /**
     * Stays 0 when no id arrives, and that 0 is then sent as artist_id and used in the image URL.
     */
    var artistID: Int = 0

    var artistName: String? = null

    private var extras: Bundle? = null

    private var artistAlbumsSwipeRefreshLayout: SwipeRefreshLayout? = null

    private var collapsingToolbar: CollapsingToolbarLayout? = null

    private var artistImage: ImageView? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    private var refreshLayout: RelativeLayout? = null

    /**
     * Set by the Picasso callback. It decides whether the image dialog opens the artist URL or
     * AppController.noImageUrl.
     */
    private var artistImageAvailable: Boolean = false
    /**
     * True after a request error, a JSON parse failure or a disconnect. Cleared by a non-empty
     * response, or when a reconnect starts a refetch.
     */
    private var errorFLAG = false
    private var fragmentArtistAlbumsAppWorkerThread: WorkerThread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_artist_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        ( lifecycleActivity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
        ( lifecycleActivity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        collapsingToolbar = ( lifecycleActivity as AppCompatActivity?)!!.findViewById(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            collapsingToolbar!!.isTitleEnabled = false
        }

        abProgressBar = view.findViewById(R.id.progress_bar)

        extras = requireActivity().intent.extras

        val bundle = this.arguments
        if (bundle != null) {
            artistID = bundle.getInt(getString(R.string.artist_id))
            artistName = bundle.getString(getString(R.string.artist_name))
        }
        // Intent extras are read after the fragment arguments, so they win. If extras exist but
        // lack the keys, Bundle.getInt gives 0 and getString gives null, which overwrites the
        // argument values.
        if (extras != null) {
            artistID = extras!!.getInt(getString(R.string.artist_id))
            artistName = extras!!.getString(getString(R.string.artist_name))
        }

        artistAlbumsSwipeRefreshLayout = view.findViewById(R.id.artist_album_fragment_SwipeRefresh)
        artistAlbumsSwipeRefreshLayout!!.setOnRefreshListener(this)

        artistImage = view.findViewById(R.id.headerImg)

        AppController.prefs.resetBSLoadCount()
        // The URL is AppController.baseArtistImageUrl followed by the id and ".jpg". For example,
        // id 42 gives the base followed by "42.jpg". Each occurrence of AppController.urlSpace is
        // then replaced with %20.
        val imageUrl = AppController.baseArtistImageUrl + artistID + ".jpg"
        val imgURL = imageUrl.replace(AppController.urlSpace, "%20")
        artistImage!!.visibility = View.VISIBLE
        // The launcher icon shows while loading. On failure the callback loads noImageUrl into the
        // same view, with ic_error as that second load's fallback.
        Picasso.get().load(imgURL.toString())
            .placeholder(R.mipmap.ic_launcher)
            .error(R.drawable.background_splash).into(artistImage, object : Callback {
                override fun onSuccess() {
                    artistImageAvailable = true
                }

                override fun onError(e: java.lang.Exception) {
                    artistImageAvailable = false
                    Picasso.get().load(AppController.noImageUrl!!.replace(AppController.urlSpace, "%20"))
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.drawable.ic_error).into(artistImage)
                }
            })

        // post queues the first fetch so it starts only after onViewCreated returns. By then
        // refreshLayout and the recycler view, assigned further down, are set for getArtistAlbums
        // to use.
        artistAlbumsSwipeRefreshLayout!!.post { execGetArtistAlbumsThreadAsync() }

        // Opens ProfileImageDialogFragment with the URL that actually loaded, falling back to
        // noImageUrl when the header image failed.
        artistImage!!.setOnClickListener {
            val fragmentManager = requireActivity().supportFragmentManager
            val imageDialogFragment = ProfileImageDialogFragment()
            val b = Bundle()
            ThePlugLog.v(ARTIST_ALBUMS_FRG_TAG, "IMAGE: BOOLEAN: $artistImageAvailable IMAGE URL: $imgURL")
            if (!artistImageAvailable) {
                b.putString("image_url", AppController.noImageUrl!!.replace(AppController.urlSpace, "%20"))
            } else {
                b.putString("image_url", imgURL)
            }
            imageDialogFragment.arguments = b
            imageDialogFragment.show(fragmentManager, "ProfileImageDialogFragment:")
        }

        artistAlbumsRecyclerView = view.findViewById(R.id.artist_album_recycler_view)
        val eLayoutManager = LinearLayoutManager(activity)
        artistAlbumsRecyclerView!!.layoutManager = eLayoutManager
        if (artistAlbumsRecyclerView != null) {
            // On API 21 and above this lets the list's scrolling be passed to its nested-scrolling
            // parent, such as the collapsing header.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                artistAlbumsRecyclerView!!.isNestedScrollingEnabled = true
            }
        }

        refreshLayout = view.findViewById(R.id.refresh_artistAlbums_layout)
        // Hidden at first. The error paths show it only when no albums are loaded.
        refreshLayout!!.visibility = View.GONE

        refreshImage = view.findViewById(R.id.artistAlbums_refresh_imgView)
        refreshTV = view.findViewById(R.id.artistAlbums_retry_tv)
        // A tap refetches only while connected. Otherwise a snackbar about the network is shown on
        // AlbumSongsActivity.albumSongsLayout.
        refreshImage!!.setOnClickListener { if (AppController.isNetworkConnected()) refreshGet() else AppController.showSnack( AlbumSongsActivity.albumSongsLayout, getString(
            R.string.network_a_must), -256) }
        refreshTV!!.setOnClickListener { if (AppController.isNetworkConnected()) refreshGet() else AppController.showSnack(AlbumSongsActivity.albumSongsLayout, getString(
            R.string.network_a_must), -256) }

        // Returning false leaves the touch unconsumed, so the list still scrolls while the
        // keyboard is closed.
        artistAlbumsRecyclerView!!.setOnTouchListener { _, _ ->
            AppController.closeKeyboard(requireActivity())
            false
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    /**
     * The offline snackbar call runs on every change, whether connected or not. Trace: going
     * offline sets errorFLAG. Reconnecting with 0 albums clears it and fetches. Reconnecting with
     * albums loaded does nothing more.
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        AppController.showOfflineSnack(AlbumSongsActivity.albumSongsLayout)
        if (isConnected) {
            ThePlugLog.v(ARTIST_ALBUMS_FRG_TAG, AppController.appContext.getString(R.string.internet_plugged_in))
            // Reload data when the connection is back and the list is empty
            if (errorFLAG) {
                if (artistAlbumModel.isEmpty()) {
                    errorFLAG = false
                    execGetArtistAlbumsThreadAsync()
                }
            }
        } else {
            ThePlugLog.v(ARTIST_ALBUMS_FRG_TAG, AppController.appContext.getString(R.string.internet_unplugged))
            errorFLAG = true
        }
    }

    // on refreshing
    override fun onRefresh() {
        // The spinner is stopped at once. A refetch happens only when connected and the adapter is
        // missing or empty, so a swipe over a loaded list only re-notifies the adapter.
        if (artistAlbumsSwipeRefreshLayout != null) {
            artistAlbumsSwipeRefreshLayout!!.isRefreshing = false
        }
        if (AppController.isNetworkConnected()) {
            if ((artistAlbumsAdapter?.itemCount ?: 0) == 0) {
                refreshGet()
            }
        }
        notifyAdapter()
    }

    /**
     * Emptying the list first means a failed refetch will show the retry layout, since the error
     * listener checks for an empty list.
     */
    private fun refreshGet() {
        // clear existing data from the list
        artistAlbumModel.clear()
        // reload the albums
        execGetArtistAlbumsThreadAsync()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // findItem results are used without null checks, so menu_song must define all four ids.
        inflater!!.inflate(R.menu.menu_song, menu)

        val loginMenuItem: MenuItem
        val albumDeleteMenuItem: MenuItem
        val albumDownloadMenuItem: MenuItem
        val albumAddToPlaylistMenuItem: MenuItem

        loginMenuItem = menu.findItem(R.id.menu_login)
        albumDeleteMenuItem = menu.findItem(R.id.menu_album)
        albumDownloadMenuItem = menu.findItem(R.id.menu_download)
        albumAddToPlaylistMenuItem = menu.findItem(R.id.menu_add_album_playlist)

        // Hide the album-only menu items
        albumDeleteMenuItem.isVisible = false
        albumDownloadMenuItem.isVisible = false
        albumAddToPlaylistMenuItem.isVisible = false

        loginMenuItem.isVisible = !AppController.prefs.isLoggedIn
    }

    // Method used to handle menu item selection
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Only action_edit_user is handled here. USER_EMAIL is dereferenced with !!, so it must be
        // set before this item is chosen. Every item still falls through to super for the return
        // value.
        if (id == R.id.action_edit_user) {
            // Edit user login
            val activity = requireActivity()
            AppController.loginUserEditDialog(activity, AppController.USER_EMAIL!!)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The coroutine runs on GlobalScope's default dispatcher. The returned Deferred is never
     * awaited by the callers, so failures inside it are not observed here.
     */
    private fun execGetArtistAlbumsThreadAsync(): Deferred<Unit> =
        // launch the asynchronous code block not dependent on a lifecycle
        GlobalScope.async { getArtistAlbumsThread() }

    private fun getArtistAlbumsThread() {

        // Each fetch quits the previous WorkerThread before creating a new one in this field, so
        // onDestroy quits only the most recent one.
        fragmentArtistAlbumsAppWorkerThread?.quit()
        fragmentArtistAlbumsAppWorkerThread = WorkerThread(ARTIST_ALBUMS_FRG_TAG)

        // This runs on the worker thread and only posts work to AppController.handler. That posted
        // work shows the swipe spinner and then calls getArtistAlbums with the id as a string.
        val artistAlbumsRECORDLabel: Runnable = Runnable {
            // Create and fill the album array and fill recycler view
            AppController.handler.post {
                if (artistAlbumsSwipeRefreshLayout != null) {
                    artistAlbumsSwipeRefreshLayout!!.isRefreshing = true
                }
                getArtistAlbums(artistID.toString())
            }

            AppController.handler.post { }
        }

        // The thread is started, then its handler is prepared, then the task is posted, in that
        // sequence.
        fragmentArtistAlbumsAppWorkerThread!!.start()
        fragmentArtistAlbumsAppWorkerThread!!.prepareHandler()
        fragmentArtistAlbumsAppWorkerThread!!.postTask(artistAlbumsRECORDLabel)
    }

    // Method to get all the artist's albums by artist_id
    private fun getArtistAlbums(artist_id: String) {
        // The progress bar shows and the retry layout hides before each request, so a retry clears
        // the earlier error view.
        abProgressBar!!.visibility = View.VISIBLE
        if (refreshLayout != null) {
            refreshLayout!!.visibility = View.GONE
        }
        val tag_string_req = "getartistalbums"
        val listener = Response.Listener<String> { response ->
            ThePlugLog.i(ARTIST_ALBUMS_FRG_TAG, "getArtistAlbums RESPONSE: $response")
            // The response can arrive after the fragment has been detached. Returning here avoids
            // the requireContext and requireActivity calls below, which would throw.
            if (!isAdded) return@Listener
            // An empty body only hides the progress bar and the refresh spinner.
            if (!response.isNullOrEmpty()) {
                errorFLAG = false
                var album_json_obj: JSONObject

                if (artistAlbumsSwipeRefreshLayout != null) {
                    artistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                }
                abProgressBar!!.visibility = View.GONE
                // A fresh list is built on each response, so repeated fetches do not append
                // duplicates to the old data.
                artistAlbumModel = ArrayList()

                try {
                    // The body must be a JSON array of objects. Anything else throws JSONException
                    // and lands in the catch below. Keys come from string resources, and optInt or
                    // optString yield 0 or an empty string when a key is missing.
                    val artistAlbumsJSONObj = JSONArray(response)
                    // loop through each object
                    for (i in 0 until artistAlbumsJSONObj.length()) {
                        album_json_obj = artistAlbumsJSONObj.getJSONObject(i)
                        val newAlbum = Album()
                        newAlbum.id = album_json_obj.optInt(AppController.appContext.getString(R.string.id))
                        newAlbum.image = album_json_obj.optString(AppController.appContext.getString(R.string.image))
                        newAlbum.album_name = album_json_obj.optString(AppController.appContext.getString(R.string.album_name))
                        newAlbum.artist_id = album_json_obj.optInt(AppController.appContext.getString(R.string.artist_id))
                        newAlbum.artist_name = album_json_obj.optString(AppController.appContext.getString(R.string.artist_name))
                        newAlbum.added = album_json_obj.optString(AppController.appContext.getString(R.string.added))
                        newAlbum.album_length = album_json_obj.optInt(AppController.appContext.getString(R.string.album_length))
                        newAlbum.year = album_json_obj.optString(AppController.appContext.getString(R.string.year))
                        newAlbum.genre_name = album_json_obj.optString(AppController.appContext.getString(R.string.genre_name))
                        newAlbum.ndisc = album_json_obj.optInt(AppController.appContext.getString(R.string.ndisc))
                        newAlbum.album_file = album_json_obj.optString(AppController.appContext.getString(R.string.album_file))
                        newAlbum.playlist_user_id = album_json_obj.optString(AppController.appContext.getString(R.string.playlist_user_id))
                        newAlbum.playlist_albums_id = album_json_obj.optInt(AppController.appContext.getString(R.string.playlist_albums_id))
                        newAlbum.playlist_id = album_json_obj.optInt(AppController.appContext.getString(R.string.playlist_id))
                        newAlbum.created_at = album_json_obj.optString(AppController.appContext.getString(R.string.created_at))
                        newAlbum.playlist_albums_album_id = album_json_obj.optInt(AppController.appContext.getString(R.string.playlist_albums_album_id))

                        artistAlbumModel.add(newAlbum)

                    }

                    // A new adapter is built around the new list on every successful parse. The
                    // recycler view is looked up again through the activity.
                    artistAlbumsAdapter = ArtistAlbumsAdapter(requireContext(), artistAlbumModel)
                    artistAlbumsRecyclerView = requireActivity().findViewById(R.id.artist_album_recycler_view)
                    if (artistAlbumsRecyclerView != null) {
                        artistAlbumsRecyclerView!!.adapter = artistAlbumsAdapter
                    }
                    if (refreshLayout != null) {
                        refreshLayout!!.visibility = View.GONE
                    }

                } catch (e: JSONException) {
                    // Albums parsed before the failure stay in artistAlbumModel, but no adapter is
                    // set. When connected, the failure is shown as a no-data toast. When offline,
                    // the retry layout appears instead.
                    e.printStackTrace()
                    if (artistAlbumsSwipeRefreshLayout != null) {
                        artistAlbumsSwipeRefreshLayout!!.isRefreshing = false
                    }
                    abProgressBar!!.visibility = View.GONE
                    errorFLAG = true
                    if (AppController.isNetworkConnected()) {
                        AppController.showToastShort(AppController.appContext, AppController.appContext.getString(R.string.no_data))
                    } else {
                        if (refreshLayout != null) {
                            refreshLayout!!.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                artistAlbumsSwipeRefreshLayout?.isRefreshing = false
                abProgressBar!!.visibility = View.GONE
            }
        }

        // The retry layout appears only when no albums are held, so a list that was already loaded
        // stays visible after a failed refresh.
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(ARTIST_ALBUMS_FRG_TAG, "getArtistAlbums: Error getting artist albums")
            errorFLAG = true
            if (artistAlbumsSwipeRefreshLayout != null) {
                artistAlbumsSwipeRefreshLayout!!.isRefreshing = false
            }
            abProgressBar!!.visibility = View.GONE
            if (refreshLayout != null) {
                if (artistAlbumModel.isEmpty()) {
                    refreshLayout!!.visibility = View.VISIBLE
                }
            }
        }

        // Volley sends getParams as the POST form body. For example, artistID 7 gives
        // tag=getartistalbums and artist_id=7.
        val sr: StringRequest = object : StringRequest(
            Request.Method.POST,
            Constant.API_URL, listener, errorListener
        ) {
            override fun getParams(): Map<String, String> {
                return HashMap<String, String>().apply {
                    put("tag", tag_string_req)
                    put("artist_id", artist_id)
                }
            }
        }

        // Adding request to the request queue
        AppController.appInstance.addToRequestQueue(sr)
    }

    /**
     * Only the most recent WorkerThread is still referenced here. Earlier ones were already quit
     * by getArtistAlbumsThread.
     */
    override fun onDestroy() {
        fragmentArtistAlbumsAppWorkerThread?.quit()
        if (ConnectivityReceiver.connectivityReceiverListener === this) ConnectivityReceiver.connectivityReceiverListener = null
        super.onDestroy()
    }

    /**
     * The collapsing title is disabled again, and this fragment re-registers as the connectivity
     * listener each time it resumes.
     */
    override fun onResume() {
        requireActivity().title = artistName
        collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) {
            collapsingToolbar!!.isTitleEnabled = false
        }
        ConnectivityReceiver.connectivityReceiverListener = this
        AppController.prefs.resetBSLoadCount()
        notifyAdapter()
        super.onResume()
    }

    /**
     * Does nothing until the first successful response has created an adapter.
     */
    fun notifyAdapter() {
        if (artistAlbumsAdapter != null){
            artistAlbumsAdapter!!.notifyDataSetChanged()
        }
    }
}
