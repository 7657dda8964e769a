/*
 * Shows a song search screen: a query comes from the launching intent or the toolbar SearchView,
 * goes to the app's API as a POST, and the JSON array it returns becomes the list in a
 * RecyclerView. A submitted query passes through cSearchThread, whose coroutine starts a
 * WorkerThread, which posts searchSong onto the shared handler. The Volley callbacks then parse
 * the results and attach a new adapter. Typing without submitting only filters the last result set
 * locally by song name. The result list, adapter and progress bar live in the companion object, so
 * the callbacks reach them there rather than through instance fields.
 */
package com.galralor.theplug.fragment

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.adapter.SearchListAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.AppController.Companion.appContext
import com.galralor.theplug.app.AppController.Companion.appInstance
import com.galralor.theplug.app.AppController.Companion.handler
import com.galralor.theplug.app.AppController.Companion.hidePDialog
import com.galralor.theplug.app.AppController.Companion.isNetworkConnected
import com.galralor.theplug.app.AppController.Companion.prefs
import com.galralor.theplug.app.AppController.Companion.showToastShort
import com.galralor.theplug.app.AppController.Companion.showTransPDialog
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

/**
 * Acts as its own SearchView.OnQueryTextListener, but the listener is attached in
 * onCreateOptionsMenu, so live filtering and submitting work only after the options menu has been
 * built.
 */
class SearchFragment : Fragment(), SearchView.OnQueryTextListener {
    var searchList: RecyclerView? = null
    private var searchView: SearchView? = null
    private var fragmentSearchAppWorkerThread: WorkerThread? = null
    private var errorFLAG = false
    private var songSearchLayout: CoordinatorLayout? = null
    private var searchHint: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu never runs, so the search box, its listener and the
        // title logic there would never be set up.
        setHasOptionsMenu(true)
        val intent = requireActivity().intent
        // Routing happens in onCreate, before any view exists; searchSong reaches its views only
        // through safe calls, so a view that is still missing is skipped rather than failing.
        onNewIntent(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_song_search_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        val activity = this.lifecycleActivity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // setSupportActionBar was just called with this toolbar, which is why the action bar is
        // asserted non-null.
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        songSearchLayout = view.findViewById(R.id.fragment_song_search_list)
        // Stored in the companion, where onDestroyView clears it only if it is still this view's
        // bar.
        sProgressBar = view.findViewById(R.id.progress_bar)
        searchList = view.findViewById(R.id.list_song_search)

        val layoutManager = LinearLayoutManager(activity)
        searchList!!.layoutManager = layoutManager

        searchList?.isNestedScrollingEnabled = true

        searchHint = view.findViewById(R.id.search_hint)
        // The hint starts hidden and is shown only when a search yields no songs.
        searchHint?.visibility = View.GONE

        searchList!!.setOnTouchListener { _:  View?, _:  MotionEvent? ->
            AppController.closeKeyboard(activity)
            // Return false so that the event will then be passed into the RecyclerView item
            false
        }
    }

    /**
     * Picks the action from the launching intent. A system ACTION_SEARCH must carry a QUERY extra,
     * which the !! asserts; it sets the title and searches. An intent with the song or favourites
     * search key searches on its QUERY extra without touching the title. The plain search key only
     * sets the generic title. Any other intent, or one without extras, does nothing.
     */
    private fun onNewIntent(intent: Intent) {
        val extras = intent.extras
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)!!
            val activity = requireActivity()

            // The title is built as query, separator, results label, e.g. a query of "blues" gives
            // "blues", then the separator string, then the results string.
            activity.title = query + getString(R.string.dot_separator) + getString(
                R.string.search_results
            )
            cSearchThread(query)
        } else if (extras != null) {
            if (extras.containsKey(getString(R.string.search_song_key)) || extras.containsKey(
                    getString(R.string.search_song_fav_key)
                )
            ) {
                val query = extras.getString(SearchManager.QUERY)
                cSearchThread(query)
            } else if (extras.containsKey(getString(R.string.search_intent_key))) {
                requireActivity().title = getString(R.string.song_search)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_main, menu)
        val searchItem = menu.findItem(R.id.action_search)
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
            searchView!!.setOnQueryTextListener(this)
        }
        val intentExtras = requireActivity().intent.extras
        // Only the song key restores a results title; a favourites-key or ACTION_SEARCH launch
        // falls to the else branch, which resets the title to the generic one and opens the search
        // box.
        if (intentExtras != null && intentExtras.containsKey(getString(R.string.search_song_key))) {
            val query = intentExtras.getString(SearchManager.QUERY)
            requireActivity().title =
                query + getString(R.string.dot_separator) + getString(R.string.search_results)
        } else {
            requireActivity().title = getString(R.string.song_search)
            val searchView =
                menu.findItem(R.id.action_search).actionView as SearchView
            searchView.setIconifiedByDefault(true)
            searchView.isFocusable = true
            // With iconifiedByDefault true, setting isIconified to false expands the collapsed
            // widget right away, and requestFocusFromTouch gives it focus so typing can start at
            // once.
            searchView.isIconified = false
            searchView.requestFocusFromTouch()
        }
    }

    /**
     * Runs on every keystroke with no network call: it narrows songs_search, the last full result
     * set, and hands the subset to the adapter. Before the first response the adapter is null and
     * nothing happens; returning true marks the change as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        val filteredModelList = filter(songs_search, newText)
        searchListAdapter?.setFilter(filteredModelList)
        return true
    }

    /**
     * Submitting starts a fresh server search and retitles the screen; returning false still lets
     * SearchView perform its own default submit action.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        cSearchThread(query)
        requireActivity().title =
            query + getString(R.string.dot_separator) + getString(R.string.search_results)
        return false
    }

    /**
     * Case-insensitive substring match on the song name, lowercasing both sides with the default
     * locale and keeping the input order. Example: "Love" becomes "love" and matches both "Lovely
     * Day" and "Glove", since the match may fall in the middle of a word.
     */
    private fun filter(models: ArrayList<Song>, query: String): ArrayList<Song> {
        var query = query
        query = query.lowercase(Locale.getDefault())
        val filteredModelList = ArrayList<Song>()
        for (model in models) {
            val text = model.name.lowercase(Locale.getDefault())
            if (text.contains(query)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * Redraws the list from the adapter's current data; does nothing while no adapter exists.
     */
    fun notifyAdapter() {
        searchListAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs searchThread in a GlobalScope coroutine, so it executes on a background dispatcher and
     * is not cancelled with the fragment. The Deferred completes once the worker has been started
     * and given its task, not when the search finishes.
     */
    fun cSearchThread(query: String?): Deferred<Unit> = GlobalScope.async { searchThread(query) }

    /**
     * Each call quits the previous WorkerThread before creating a new one and storing it in the
     * field, so onDestroy quits the most recent one.
     */
    private fun searchThread(query: String?) {
        fragmentSearchAppWorkerThread?.quit()
        fragmentSearchAppWorkerThread = WorkerThread(SEARCH_FRAG_TAG)
        // The worker only forwards work: searchSong is posted to the shared handler, so the
        // request setup runs on that handler's thread, not on the worker.
        val runnable = Runnable {
            handler.post { searchSong(query) }
            handler.post { }
        }
        fragmentSearchAppWorkerThread!!.start()
        fragmentSearchAppWorkerThread!!.prepareHandler()
        fragmentSearchAppWorkerThread!!.postTask(runnable)
    }

    /**
     * Puts the screen into a loading state, then queues a Volley POST. All outcome handling
     * happens in the two callbacks, and every outcome hides both the progress bar and the dialog.
     */
    private fun searchSong(keyword: String?) {
        searchHint?.visibility = View.GONE
        sProgressBar?.visibility = View.VISIBLE
        showTransPDialog(requireActivity())
        val req = object : StringRequest(
            Request.Method.POST,
            Constant.API_URL,
            Response.Listener { response ->
                ThePlugLog.i(SEARCH_FRAG_TAG, "searchSong RESPONSE: $response")
                // A null or empty body counts as no songs, which is reported with the hint and a
                // toast; only a non-empty body is parsed.
                if (response != null && response.isNotEmpty()) {
                    sProgressBar?.visibility = View.GONE
                    hidePDialog()
                    // The list is replaced before parsing. If an entry fails part-way, it keeps
                    // the songs read before that entry, while the adapter still holds whatever
                    // list it had before.
                    songs_search = ArrayList()
                    try {
                        val jsonArray = JSONArray(response)
                        for (i in 0 until jsonArray.length()) {
                            val jsonObj = jsonArray.getJSONObject(i)
                            val song = Song()
                            // optInt and optString do not throw on a missing key; an absent field
                            // gets the type's default, so a partial object still yields a Song.
                            song.id = jsonObj.optInt(appContext.getString(R.string.id))
                            song.name =
                                jsonObj.optString(appContext.getString(R.string.name))
                            song.artist_name =
                                jsonObj.optString(appContext.getString(R.string.artist_name))
                            song.length = jsonObj.optInt(appContext.getString(R.string.length))
                            song.album_id = jsonObj.optInt(appContext.getString(R.string.album_id))
                            song.num = jsonObj.optInt(appContext.getString(R.string.num))
                            song.artist_id =
                                jsonObj.optInt(appContext.getString(R.string.artist_id))
                            song.filename =
                                jsonObj.optString(appContext.getString(R.string.filename))
                            song.album_image =
                                jsonObj.optString(appContext.getString(R.string.album_image))
                            song.position = jsonObj.optInt(appContext.getString(R.string.pos))
                            song.genre_name =
                                jsonObj.optString(appContext.getString(R.string.genre_name))
                            song.album_name =
                                jsonObj.optString(appContext.getString(R.string.album_name))
                            song.album_file =
                                jsonObj.optString(appContext.getString(R.string.album_file))
                            song.year = jsonObj.optString(appContext.getString(R.string.year))
                            song.album_length =
                                jsonObj.optInt(appContext.getString(R.string.album_length))
                            song.ndisc = jsonObj.optInt(appContext.getString(R.string.ndisc))
                            song.playlist_user_id =
                                jsonObj.optString(appContext.getString(R.string.playlist_user_id))
                            song.song_id = jsonObj.optInt(appContext.getString(R.string.song_id))
                            song.created_at =
                                jsonObj.optString(appContext.getString(R.string.created_at))
                            song.playlist_songs_id =
                                jsonObj.optInt(appContext.getString(R.string.playlist_songs_id))
                            song.playlist_name =
                                jsonObj.optString(appContext.getString(R.string.playlist_name))
                            song.item_count = jsonObj.optInt(appContext.getString(R.string.item_count))
                            song.playlist_type_id =
                                jsonObj.optInt(appContext.getString(R.string.playlist_type_id))
                            song.playlist_created_at =
                                jsonObj.optString(appContext.getString(R.string.playlist_created_at))
                            song.playlist_updated_at =
                                jsonObj.optString(appContext.getString(R.string.playlist_updated_at))
                            songs_search.add(song)
                        }
                        // If the fragment is detached when the response arrives, it stops here;
                        // songs_search already holds the new results, so a later filter still sees
                        // them.
                        val ctx = context ?: return@Listener
                        searchListAdapter = SearchListAdapter(ctx, songs_search)
                        // The RecyclerView is looked up again through the activity, so the adapter
                        // goes to whichever list view the activity holds now.
                        searchList =
                            requireActivity().findViewById(R.id.list_song_search)
                        searchList?.adapter = searchListAdapter
                        searchListAdapter?.notifyDataSetChanged()

                        // A body of "[]" parses to zero songs, which gives an empty adapter, so
                        // the hint is shown instead of a blank list.
                        if (searchListAdapter != null && searchListAdapter!!.itemCount == 0) {
                            searchHint?.visibility = View.VISIBLE
                        } else {
                            searchHint?.visibility = View.GONE
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                        // The no-data toast appears only while a network is reported as connected;
                        // errorFLAG records that this response could not be parsed.
                        if (isNetworkConnected())
                            showToastShort(
                                appContext,
                                appContext.getString(R.string.no_data)
                            )
                        sProgressBar?.visibility = View.GONE
                        errorFLAG = true
                    }
                } else {
                    sProgressBar?.visibility = View.GONE
                    hidePDialog()
                    searchHint?.visibility = View.VISIBLE
                    showToastShort(appContext, appContext.getString(R.string.no_song_found))
                }
            },
            Response.ErrorListener { volleyError ->
                volleyError.printStackTrace()
                ThePlugLog.e(SEARCH_FRAG_TAG, "searchSong: Error searching song")
                sProgressBar?.visibility = View.GONE
                hidePDialog()
                showToastShort(appContext, appContext.getString(R.string.no_data))
            }) {
            // Sent as form fields of the POST body: the fixed tag "searchsong" plus the keyword
            // taken from the query.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["tag"] = "searchsong"
                params["keyword"] = keyword!!
                return params
            }
        }
        appInstance.addToRequestQueue(req)
    }

    override fun onResume() {
        prefs.resetBSLoadCount()
        super.onResume()
    }

    override fun onDestroyView() {
        // Clears the shared progress bar and adapter only when they still belong to this view, so
        // a newer instance that has already stored its own references keeps them.
        if (sProgressBar === view?.findViewById<ProgressBar>(R.id.progress_bar)) sProgressBar = null
        if (searchListAdapter != null && searchList?.adapter === searchListAdapter) searchListAdapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        if (fragmentSearchAppWorkerThread != null) fragmentSearchAppWorkerThread!!.quit()
        super.onDestroy()
    }

    /**
     * This state lives on the class, so it is shared by every instance; view-bound entries are
     * cleared when the fragment's views are destroyed.
     */
    companion object {
        /**
         * The last full result set from the server, replaced by each non-empty response and read
         * by the text filter.
         */
        var songs_search = ArrayList<Song>()
        /**
         * Used both as the worker thread's name and as the log tag.
         */
        const val SEARCH_FRAG_TAG = "SearchFragment:"
        /**
         * Set in onViewCreated and shown or hidden by searchSong and its callbacks.
         */
        var sProgressBar: ProgressBar? = null

        /**
         * Rebuilt on each successful parse and read by filtering and notifyAdapter.
         */
        var searchListAdapter: SearchListAdapter? = null
    }
}
