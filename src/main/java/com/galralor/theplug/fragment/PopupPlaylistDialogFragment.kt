/*
 * Shows a dialog for putting one item into a playlist of the type named in its arguments, or for
 * starting a new playlist. onCreateDialog reads the arguments, inflates the layout and starts the
 * playlist fetch. cGetPlaylistsThread moves the fetch into a GlobalScope coroutine, which starts a
 * WorkerThread; that thread's task posts getPlaylists to AppController.handler. getPlaylists sends
 * a Volley POST and passes the JSON reply to parsePlaylistsResult, which fills dialogPlaylistModel
 * and the adapter. Taps on a row, on the new option or on the offline option call AppController
 * with the fields read from the arguments, and onDestroy stops the worker thread.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.DialogPlaylistAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONException

/**
 * Dialog for adding an item to one of the user's playlists of a given type, starting a new one,
 * or, for typeID 1 only, saving the file offline. It expects arguments for id, name, filename,
 * pos, playlist_type_id and key_value.
 */
// The getter's JVM name keeps the host activity apart from Fragment.getActivity(). The no-arg
// form is the one the framework uses when it restores the dialog; it then shows over its host.
class PopupPlaylistDialogFragment(private val givenActivity: Activity? = null) : DialogFragment() {
    /**
     * Resolved on first use. With no activity given to the constructor, the fragment must already
     * be attached by then, because requireActivity throws otherwise.
     */
    @get:JvmName("getHostActivity") val activity: Activity by lazy { givenActivity ?: requireActivity() }

    lateinit var name: String
    /**
     * getPlaylistsThread creates a new one on each call, and onDestroy quits it. It stays null
     * until the coroutine started in onCreateDialog has run.
     */
    private var fragmentDialogPlaylistWorkerThread: WorkerThread? =null
    companion object {
        /**
         * Serves both as the worker thread's name and as the log tag.
         */
        const val PLAYLIST_DIALOG_FRAGMENT_TAG = "PopupPlaylistDialogFragment:"
    }

    private var playlists: PlaylistsFragment? = null
    private var popupProgressBar: ProgressBar? = null
    private lateinit var filename: String
    var iD: Int = 0
    /**
     * Picks the branch in every handler below. Values 1, 2 and 3 are handled, and any other value
     * leaves the options with no action.
     */
    var typeID: Int = 0
    lateinit var keyValue: String
    var position: Int = 0
    private var createNewTV: TextView? =null
    private var newImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var offlineTV: TextView? = null
    private var offlineImageView: ImageView? = null
    /**
     * Read from the arguments and passed on to AppController unchanged. It may be null.
     */
    private var songList: ArrayList<Song>? = null
    private var albumList: ArrayList<Album>? = null

    private var dialogPlaylistRecyclerView: RecyclerView? = null
    private var dialogPlaylistAdapter: DialogPlaylistAdapter? = null

    /**
     * Stays null until a reply parses. parsePlaylistsResult replaces it with a new list on each
     * parse.
     */
    private var dialogPlaylistModel: MutableList<Playlist>? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        playlists = PlaylistsFragment()

        val bundle = this.arguments

        // Without arguments, the lateinit fields name, filename and keyValue stay unset, and
        // reading name further down throws.
        if (bundle != null) {

            this.iD = bundle.getInt(activity.getString(R.string.id))
            // Calling toString on a missing string turns it into the text "null", so the lateinit
            // field is still set.
            this.name = bundle.getString(activity.getString(R.string.name)).toString()
            this.filename= bundle.getString(activity.getString(R.string.filename)).toString()
            this.position = bundle.getInt(activity.getString(R.string.pos))
            this.typeID = bundle.getInt(activity.getString(R.string.playlist_type_id))
            this.keyValue = bundle.getString(activity.getString(R.string.key_value)).toString()
            // getSerializable gives null for a missing key, and the nullable cast lets that null
            // through.
            this.songList = bundle.getSerializable(activity.getString(R.string.songList)) as ArrayList<Song>?
            this.albumList = bundle.getSerializable(activity.getString(R.string.albumList)) as ArrayList<Album>?
        }

        val builder = AlertDialog.Builder(activity, R.style.AppTheme)

        val inflater = activity.layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_add_playlist, null)
        // The progress bar must be looked up before the fetch starts, because getPlaylists
        // dereferences it with !!.
        popupProgressBar = view.findViewById(R.id.progress_bar)
        cGetPlaylistsThread(typeID.toString())
        newImageView = view.findViewById(R.id.imgNew)
        offlineImageView = view.findViewById(R.id.imgOffline)
        titleTextView = view.findViewById(R.id.tv_title)
        createNewTV = view.findViewById(R.id.tv_new)
        offlineTV = view.findViewById(R.id.tv_offline)
        titleTextView!!.text = name

        // Type 1 shows the offline option. Types 2 and 3 hide both its text and its icon. Any
        // other type keeps the layout's defaults.
        when (typeID) {
            1 -> {
                createNewTV!!.text= getString(R.string.title_new)
                offlineTV!!.text = getString(R.string.offline)
                offlineTV!!.visibility =View.VISIBLE
            }
            2 -> {
                createNewTV!!.text= getString(R.string.title_new)
                offlineTV!!.visibility =View.GONE
                offlineImageView!!.visibility = View.GONE
            }
            3 -> {
                createNewTV!!.text= getString(R.string.title_new)
                offlineTV!!.visibility =View.GONE
                offlineImageView!!.visibility = View.GONE
            }
        }

        // The text and the icon for a new playlist do the same thing. The type is passed as a
        // literal that matches typeID.
        createNewTV!!.setOnClickListener{

            when(typeID){
                1 -> AppController.newPlaylistDialog(activity, name, 1, iD, position, keyValue, songList, popupProgressBar)
                2 -> AppController.newPlaylistDialog(activity,  name, 2, iD, position, keyValue, songList, popupProgressBar)
                3 -> AppController.newPlaylistDialog(activity, name, 3, iD, position, keyValue, songList, popupProgressBar)

            }
        }

        newImageView!!.setOnClickListener{

            when(typeID){
                1 -> AppController.newPlaylistDialog(activity, name, 1, iD, position, keyValue, songList, popupProgressBar)
                2 -> AppController.newPlaylistDialog(activity,  name, 2, iD, position, keyValue, songList, popupProgressBar)
                3 -> AppController.newPlaylistDialog(activity, name, 3, iD, position, keyValue, songList, popupProgressBar)

            }
        }

        offlineTV!!.setOnClickListener{

            if (typeID ==1) {
                // The query is the base song URL plus the filename, passed through
                // AppController.urlSpace's replace with "%20" as the replacement text.
                val query = AppController.urlSpace.replace(AppController.baseSongsUrl + filename, "%20")
                // Saving offline goes ahead only when AppController.megAvailable is over 400.
                // Otherwise a low-storage toast is shown.
                if (AppController.megAvailable > 400){
                    AppController.offlineFileSize(activity, iD, query)

                }else{
                    AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                }
            }else{
                // The offline option does nothing for any type other than 1.
                return@setOnClickListener
            }

        }

        // Same action as the offline text above, so the icon and the label behave the same way.
        offlineImageView!!.setOnClickListener{
            if (typeID ==1) {

                val query = AppController.urlSpace.replace(AppController.baseSongsUrl + filename, "%20")
                if (AppController.megAvailable > 400){
                    AppController.offlineFileSize(activity, iD, query)

                }else{
                    AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                }
            }else{
                return@setOnClickListener
            }

        }

        dialogPlaylistRecyclerView = view.findViewById(R.id.dialog_add_playlist_recycler_view)
        dialogPlaylistRecyclerView!!.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        val mLayoutManager = LinearLayoutManager(activity)
        // This linear manager replaces the grid manager set on the line above, so the list shows
        // as a single column.
        dialogPlaylistRecyclerView!!.layoutManager = mLayoutManager

        this.dialogPlaylistRecyclerView!!.addOnItemTouchListener(AppController.Companion.RecyclerTouchListener(activity, dialogPlaylistRecyclerView!!, object : AppController.Companion.ClickListener {
            override fun onClick(view: View, position: Int) {
                val playlist = dialogPlaylistAdapter!!.getItemAtPosition(position)
                // The fragment's position is passed on, not the tapped row
                val itemPosition = this@PopupPlaylistDialogFragment.position
                // Each add needs a connection and AppController.USER_ID; the !! throws if there is
                // no user id.
                if (AppController.isNetworkConnected()) {

                    when (typeID) {
                      // The tapped playlist supplies the target id and name. Everything else comes
                      // from the dialog's arguments.
                      1 ->  { activity.let { AppController.addToPlaylist(it, name, AppController.USER_ID!!, iD, playlist.id!!, 1, itemPosition, keyValue, playlist.playlist_name.toString(), songList, popupProgressBar) } }
                      2 ->  { activity.let { AppController.addToPlaylist(it, name, AppController.USER_ID!!, iD, playlist.id!!, 2, itemPosition, keyValue, playlist.playlist_name.toString(), songList, popupProgressBar) } }
                      3 ->  { activity.let { AppController.addToPlaylist(it, name, AppController.USER_ID!!, iD, playlist.id!!, 3, itemPosition, keyValue, playlist.playlist_name.toString(), songList, popupProgressBar) } }
                    }

                } else {
                    // The snackbar goes on MainActivity.mainLayout, not on the dialog's own view.
                    AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW)
                }

            }

            override fun onLongClick(view: View?, position: Int) {}
        }))

        builder.setView(view)
        return builder.create()
    }

    /**
     * Cancels the dialog after the fragment's own dismiss handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dialog.cancel()
    }

    /**
     * onCreateDialog ignores the returned Deferred. The coroutine only sets up the worker thread
     * and is not tied to the fragment's lifecycle.
     */
    fun cGetPlaylistsThread(playlist_type_id: String): Deferred<Unit> = GlobalScope.async {
        getPlaylistsThread(playlist_type_id)
    }

    /**
     * The order start, prepareHandler, postTask is kept so that the task is posted only once the
     * thread is running and has a handler. The task itself only hands getPlaylists over to
     * AppController.handler.
     */
    private fun getPlaylistsThread(playlist_type_id: String) {
        //POST THREAD
        fragmentDialogPlaylistWorkerThread = WorkerThread(PLAYLIST_DIALOG_FRAGMENT_TAG)
        val getPlaylistsTask = java.lang.Runnable {
            //Main Thread
            AppController.handler.post {
                getPlaylists(AppController.USER_ID!!, playlist_type_id)

            }
            AppController.handler.post {


            }
        }

        fragmentDialogPlaylistWorkerThread!!.start()
        fragmentDialogPlaylistWorkerThread!!.prepareHandler()
        this.fragmentDialogPlaylistWorkerThread!!.postTask(getPlaylistsTask)
    }

    /**
     * Shows the progress bar, then sends a form POST carrying the tag, the user id and the type.
     * The response listener and the error listener each hide the bar again.
     */
    private fun getPlaylists(user_id: String, playlist_type_id: String) {
        popupProgressBar!!.visibility = View.VISIBLE

        val strReq = object : StringRequest(Request.Method.POST, Constant.API_URL, Response.Listener { response ->
            ThePlugLog.i(PLAYLIST_DIALOG_FRAGMENT_TAG, "getPlaylists RESPONSE: $response")

            popupProgressBar!!.visibility = View.GONE
            // A null or empty reply hides the bar but leaves the list unset.
            if (response != null && response.isNotEmpty()) {
                parsePlaylistsResult(response)
            }

        }, Response.ErrorListener { error ->

            error.printStackTrace()
            ThePlugLog.e(PLAYLIST_DIALOG_FRAGMENT_TAG, "getPlaylists: Error getting playlists dialog")
            popupProgressBar!!.visibility = View.GONE
            // Any Volley error is reported to the user as a network problem.
            AppController.showToastLong(activity, activity.getString(R.string.network_a_must))

        }) {
            override fun getParams(): Map<String, String> {
                // Posting parameters
                val params = HashMap<String, String>()

                params["tag"] = "getplayliststypeid"
                params["user_id"] = user_id
                params["playlist_type_id"] = playlist_type_id

                return params
            }
        }
        // Adding request to request queue
        AppController.appInstance.addToRequestQueue(strReq)
    }

    /**
     * Turns a JSON array into Playlist objects, reading each key from string resources. A missing
     * int becomes 0 and a missing string becomes "". For example, a reply with two objects gives
     * count 2: each pass adds one playlist and then builds a new adapter, so the adapter set last
     * holds both. An empty array sets an empty list and attaches no adapter.
     */
    private fun parsePlaylistsResult(result: String) {

        try {
            val jArray = JSONArray(result)
            var i = 0
            val count = jArray.length()
            dialogPlaylistModel = ArrayList()
            if(count > 0)
                do {
                    // Get playlist object for current position
                    val obj = jArray.getJSONObject(i)

                    val playlist = Playlist()

                    playlist.id = obj.optInt(activity.getString(R.string.id))
                    playlist.playlist_name = obj.optString(activity.getString(R.string.playlist_name))
                    playlist.playlist_type_id = obj.optInt(activity.getString(R.string.playlist_type_id))
                    playlist.user_id = obj.optString(activity.getString(R.string.user_id))
                    playlist.item_count = obj.optInt(activity.getString(R.string.item_count))
                    playlist.created_at = obj.optString(activity.getString(R.string.created_at))
                    playlist.updated_at = obj.optString(activity.getString(R.string.updated_at))
                    playlist.playlist_type_name = obj.optString(activity.getString(R.string.playlist_type_name))
                    dialogPlaylistModel!!.add(playlist)
                    dialogPlaylistAdapter = DialogPlaylistAdapter(activity, this.dialogPlaylistModel!!)
                    dialogPlaylistRecyclerView!!.adapter = dialogPlaylistAdapter

                    i++
                } while (i < count)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
    override fun onDestroy() {
        // The ?. skips quit when the coroutine has not yet created the thread.
        fragmentDialogPlaylistWorkerThread?.quit()
        super.onDestroy()
    }
}
