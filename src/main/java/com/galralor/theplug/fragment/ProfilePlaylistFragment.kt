/*
 * Builds the profile screen: a toolbar, a profile picture with change and delete actions, and a
 * searchable list of the user's playlist songs fetched from the server. When logged out it shows
 * login prompts instead. A load starts from onViewCreated, a swipe, a retry tap or a reconnect. It
 * moves from a GlobalScope coroutine onto a new WorkerThread and then onto AppController.handler,
 * where getProfileSongs sends a Volley request whose listener parses the JSON into Song objects
 * and a fresh ProfilePlayListAdapter. The adapter and progress bar live in the companion object,
 * errorFLAG marks a failed or offline load for retry on reconnect, and the playback receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.galralor.theplug.fragment

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.adapter.ProfilePlayListAdapter
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.utility.WorkerThread
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONException

/**
 * The three interfaces route swipe-to-refresh into onRefresh, search box typing and submits into
 * onQueryTextChange and onQueryTextSubmit, and connectivity changes into
 * onNetworkConnectionChanged. The connectivity callback only fires while onResume has stored this
 * fragment in ConnectivityReceiver.connectivityReceiverListener.
 */
class ProfilePlaylistFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Guards the receiver so onResume registers it only once and onPause unregisters it only when
     * it was registered; unregistering a receiver that is not registered throws.
     */
    private var seekBarUIBroadcastIsRegistered: Boolean = false
    private var profileFavLayout: CoordinatorLayout? = null
    private var refreshLayout: RelativeLayout? = null
    private var searchView: SearchView? = null
    private var addFavouriteHint: TextView? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var favouriteList: RecyclerView? = null
    private var refreshImage: ImageView? = null
    private var refreshTV: TextView? = null
    /**
     * Holds the label text of the last option picked in selectImage or editImage; the code here
     * only writes it.
     */
    private var userChosenTask: String? = null
    /**
     * Set to true when the connection drops or a load returns an empty body or an error.
     * showNetworkMessage reads it on reconnect to decide whether to reload.
     */
    private var errorFLAG = false
    private var favSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Only the most recent worker thread is kept here; getFavsThread replaces it on every load.
     */
    private var fragmentFavAppWorkerThread: WorkerThread? = null

    /**
     * Each successful response assigns a new ArrayList here, while refreshGet and onRefresh clear
     * the current one in place. A list obtained earlier from getProfileFavourites therefore stops
     * tracking the screen after the next successful load.
     */
    private var profileFavourites: ArrayList<Song>? = ArrayList()
    fun getProfileFavourites(): ArrayList<Song>? {
        return profileFavourites
    }
    fun setProfileFavourites(profileFavourites: ArrayList<Song>?) {
        this.profileFavourites = profileFavourites
    }

    private var fabChangePicture: FloatingActionButton? = null
    /**
     * Public so code outside this class can reach the picture view. onCaptureImageResult and the
     * delete dialog here also write to it.
     */
    var profileImage: ImageView? = null
    private var adLayout: RelativeLayout? = null
    private var adAlbumImage: ImageView? = null
    private var adProfileEdit: ImageView? = null
    private var adShufflePlay: ImageView? = null
    private var adArtist: TextView? = null
    private var adAlbumDetails: TextView? = null
    private var buttonRepeat: Button? = null
    private var hashtagLayout: RelativeLayout? = null

    /**
     * Without setHasOptionsMenu(true) the fragment's onCreateOptionsMenu and onOptionsItemSelected
     * are never called, so the search box and the account menu items would not appear.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_playlist, container, false)
        return view
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Initialize toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The cast requires the host to be an AppCompatActivity. Making this toolbar the support
        // action bar is what attaches the menu built in onCreateOptionsMenu to it.
        val activity = lifecycleActivity as AppCompatActivity
        activity.setSupportActionBar(toolbar)

        if (AppController.prefs.isLoggedIn) {
            toolbar.title = AppController.USERNAME
        } else {
            toolbar.title = getString(R.string.app_name)
        }

        val actionBar = activity.supportActionBar
        // Relies on setSupportActionBar having just created the action bar; the up arrow is
        // enabled for both logged-in and logged-out users.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        val linearLayoutManager = LinearLayoutManager(activity)
        favouriteList = view.findViewById(R.id.list_song_fav)
        favouriteList!!.layoutManager = linearLayoutManager
        favouriteList!!.isNestedScrollingEnabled = true

        favSwipeRefreshLayout = view.findViewById(R.id.fav_fragment_SwipeRefresh)
        favSwipeRefreshLayout!!.setOnRefreshListener(this)

        profileFavLayout = view.findViewById(R.id.fragment_profile_fav)
        addFavouriteHint = view.findViewById(R.id.add_fav_hint)
        addFavouriteHint!!.visibility = View.GONE

        fabChangePicture = view.findViewById(R.id.fb_profile_pic)
        profileImage = view.findViewById(R.id.profile_pic)
        // ppProgressBar is a companion field, so it always points at the bar of the most recently
        // created view of this fragment.
        ppProgressBar = view.findViewById(R.id.progress_bar)

        adLayout = view.findViewById(R.id.albumDetailsLayout)
        adAlbumImage = view.findViewById(R.id.albumDetailsImage)
        adProfileEdit = view.findViewById(R.id.profileEditImg)
        adShufflePlay = view.findViewById(R.id.shufflePlay)
        adArtist = view.findViewById(R.id.artistTitle)
        adAlbumDetails = view.findViewById(R.id.albumDetails)
        buttonRepeat = view.findViewById(R.id.btnRepeat)

        hashtagLayout = view.findViewById(R.id.hashtag_layout)
        hashtagLayout!!.visibility = View.GONE
        adArtist!!.text = getString(R.string.all_playlist_songs)
        // Tapping shuffle does nothing until a load has created profilePlayListAdapter.
        adShufflePlay!!.setOnClickListener {
            if (profilePlayListAdapter != null) {
                profilePlayListAdapter!!.shufflePlay()
            }
        }

        AppController.setRepeatButtonState(activity, buttonRepeat)
        val IMAGE_URL = MainActivity.PROFILE_IMAGE_URL

        // Passes the profile image URL through AppController.urlSpace.replace with "%20". The
        // result is the single URL string used below by the picture check, the image dialog and
        // the edit action.
        val profileIMAGE_URL = AppController.urlSpace.replace(IMAGE_URL, "%20")
        if (AppController.prefs.isLoggedIn) {
            addFavouriteHint!!.text = activity.getString(R.string.add_song_playlist_long_press_hint)
            // Posting to the refresh layout defers the first load until the view is attached, so
            // the refresh spinner that getFavsThread2 turns on can actually show.
            favSwipeRefreshLayout!!.post {
                cGetFavsThreadAsync()
            }

            // Starts a PictureCheckTask with the URL and this fragment, so the picture is checked
            // as soon as a logged-in view is created.
            pictureFileCheck(profileIMAGE_URL)
            profileImage!!.setOnClickListener {
                // Show the profile picture in a dialog
                val profileImageDialogFragment = ProfileImageDialogFragment()
                val fragmentManager = activity.supportFragmentManager
                val bundle = Bundle()
                bundle.putString("image_url", profileIMAGE_URL)
                profileImageDialogFragment.arguments = bundle
                profileImageDialogFragment.show(fragmentManager, "ProfileImageDialogFragment:")
            }
            // The edit icon and the FAB share the same path: offline gives a toast, online runs
            // imageButtonClick, which first checks with a HEAD request whether a picture already
            // exists.
            adProfileEdit!!.setOnClickListener {
                if (AppController.isNetworkConnected()) {
                    imageButtonClick(profileIMAGE_URL)
                } else {
                    AppController.showToastShort(activity, getString(R.string.network_a_must))
                }
            }
            // The FAB starts hidden for logged-in users; getProfileSongs later hides it after a
            // successful load or shows it when the details header is hidden.
            fabChangePicture!!.hide()
            fabChangePicture!!.setOnClickListener {
                if (AppController.isNetworkConnected()) {
                    imageButtonClick(profileIMAGE_URL)
                } else {
                    AppController.showToastShort(activity, getString(R.string.network_a_must))
                }
            }
        } else {
            // Logged-out branch: the hint asks the user to log in, the picture falls back to
            // AppController.monthImageResource, and both the edit icon and the FAB become login
            // buttons opening the same dialog.
            addFavouriteHint!!.text = activity.getString(R.string.login_register_add_song_playlist_long_press_hint)
            addFavouriteHint!!.visibility = View.VISIBLE
            profileImage!!.setImageResource(AppController.monthImageResource)
            adProfileEdit!!.setImageDrawable(AppController.appInstance.resources.getDrawable(R.drawable.ic_login_white, activity.theme))
            adProfileEdit!!.setOnClickListener{
                AppController.loginDialog(activity, getString(R.string.loginfav_extra))
            }

            fabChangePicture!!.show()
            fabChangePicture!!.setImageDrawable(AppController.appInstance.resources.getDrawable(R.drawable.ic_login_white, activity.theme))
            fabChangePicture!!.setOnClickListener{
                AppController.loginDialog(activity, getString(R.string.loginfav_extra))
            }
        }

        refreshLayout = view.findViewById(R.id.refresh_fav_layout)
        // The retry layout stays hidden until a failed load with an empty list, or an empty
        // response while offline for an ad-free user, makes it visible.
        refreshLayout!!.visibility = View.GONE

        refreshImage = view.findViewById(R.id.fav_refresh_imgView)
        refreshTV = view.findViewById(R.id.fav_retry_tv)

        // The retry image and the retry text behave the same way: refreshGet when online,
        // otherwise a toast and no request.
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

        // Returning false leaves the touch event unconsumed, so the list still scrolls while the
        // keyboard is closed on every touch.
        favouriteList!!.setOnTouchListener { _, _ ->
            AppController.closeKeyboard(activity)
            return@setOnTouchListener false
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    /**
     * showOfflineSnack is called with AlbumSongsActivity.albumSongsLayout on every change, before
     * the connected or disconnected branch is chosen.
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        AppController.showOfflineSnack(AlbumSongsActivity.albumSongsLayout)
        if (isConnected) {
            val showMsg = AppController.appContext.getString(R.string.internet_plugged_in)
            ThePlugLog.v(PROFILE_PLAYLIST_FRAG_TAG, showMsg)

            // Reloads only when an earlier failure was recorded and nothing is shown. For example,
            // going offline sets errorFLAG; on reconnect with an empty list the flag is cleared
            // and a single load starts, while a non-empty list leaves the flag set and skips the
            // reload.
            if (errorFLAG) {
                if (profileFavourites!!.isEmpty()) {
                    errorFLAG = false
                    cGetFavsThreadAsync()
                }
            }
        } else {
            val showMsg = AppController.appContext.getString(R.string.internet_unplugged)
            ThePlugLog.v(PROFILE_PLAYLIST_FRAG_TAG, showMsg)
            errorFLAG = true
        }
    }

    /**
     * Fallback used when the server response cannot be parsed as JSON. It replaces the list and
     * adapter with the favourites saved in preferences, if there are any.
     */
    private fun getLocalFavourites() {
        if (AppController.prefs.getFavouriteSongs != null) {
            profileFavourites = AppController.prefs.getFavouriteSongs!!
            profilePlayListAdapter = ProfilePlayListAdapter(requireContext(), profileFavourites!!)
            favouriteList!!.adapter = profilePlayListAdapter
        }

        // A non-empty local list shows a toast, hides the album details header and shows the FAB.
        // An empty or missing list falls through and shows the add-favourite hint instead.
        if (profileFavourites != null) {
            if (profileFavourites!!.size > 0) {
                AppController.showToastShort(lifecycleActivity, getString(R.string.local_playlist_items))
                if (adLayout != null) {
                    adLayout!!.visibility = View.GONE
                }
                if (fabChangePicture != null) fabChangePicture!!.show()
                return
            }
        }
        if (addFavouriteHint != null) {
            addFavouriteHint!!.visibility = View.VISIBLE
        }
    }

    public override fun onDestroy() {
        if (fragmentFavAppWorkerThread != null) fragmentFavAppWorkerThread!!.quit()
        // Clears the static listener only when it still points at this fragment, so a listener set
        // by another screen's onResume is not removed.
        if (ConnectivityReceiver.connectivityReceiverListener === this) ConnectivityReceiver.connectivityReceiverListener = null
        super.onDestroy()
    }

    override fun onPause() {
        if (seekBarUIBroadcastIsRegistered) {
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
        if (!seekBarUIBroadcastIsRegistered) {
            // The receiver listens for the "theplug.seekprogress" action and, being
            // RECEIVER_NOT_EXPORTED, only receives broadcasts from this app.
            ContextCompat.registerReceiver(requireActivity(), broadcastFragReceiver, IntentFilter("theplug.seekprogress"), ContextCompat.RECEIVER_NOT_EXPORTED)
            seekBarUIBroadcastIsRegistered = true
        }

        if (AppController.prefs.isLoggedIn) {
            requireActivity().setTitle(AppController.USERNAME)
        } else {
            requireActivity().setTitle(getString(R.string.app_name))
        }

        // The collapsing toolbar is looked up in the activity, not the fragment view, and may be
        // absent, hence the null check; its own title is turned off so the toolbar title set above
        // is the only one shown.
        collapsingToolbar = requireActivity().findViewById(R.id.collapsing_toolbar)
        if (collapsingToolbar != null) collapsingToolbar!!.isTitleEnabled = false

        ConnectivityReceiver.connectivityReceiverListener = this
        // Resets the counter that updateUI compares with 10, so each return to this screen allows
        // another run of list refreshes and image reloads from playback broadcasts.
        AppController.prefs.resetBSLoadCount()
        super.onResume()
    }

    /**
     * Login and logout are mutually exclusive. Edit user is only visible while logged in, matching
     * the only item that onOptionsItemSelected handles itself.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_fav, menu)
        val menuLogin = menu.findItem(R.id.menu_login)
        val menuLogout = menu.findItem(R.id.menu_logout)
        val menuEditUser = menu.findItem(R.id.action_edit_user)

        if (!AppController.prefs.isLoggedIn) {
            menuLogout.isVisible = false
            menuEditUser.isVisible = false
            menuLogin.isVisible = true
        } else {
            menuLogout.isVisible = true
            menuEditUser.isVisible = true
            menuLogin.isVisible = false
        }

        val searchItem = menu.findItem(R.id.action_search)
        // The menu item's action view must be an androidx SearchView, or this cast throws.
        searchView = searchItem.actionView as SearchView
        searchView!!.setOnQueryTextListener(this)

        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager

        if (searchView != null) {
            searchView!!.queryHint = resources.getString(R.string.filter_search_playlist_hint)
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
            // Setting the view to not iconified, clearing the query and focus, and then collapsing
            // it leaves the search box closed and empty each time the menu is built.
            searchView!!.isIconified = false
            searchView!!.setQuery("", false)
            searchView!!.clearFocus()
            searchView!!.onActionViewCollapsed()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_edit_user) {
            // Only the edit-user item is handled here. Every item, including this one, still goes
            // to super, whose return value is what this method returns.
            AppController.loginUserEditDialog(requireActivity() as Activity, AppController.USER_EMAIL!!)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs the filter on every keystroke against the full loaded list and hands the result to the
     * adapter. Returning true marks the change as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (profileFavourites != null) {
            val filteredModelList = filter(profileFavourites!!, newText)
            if (profilePlayListAdapter != null) profilePlayListAdapter!!.setFilter(filteredModelList)
        }

        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Opens AlbumSongsActivity with the query under SearchManager.QUERY, plus a marker extra
        // whose key and value are the same string.
        val intent = Intent(lifecycleActivity, AlbumSongsActivity::class.java)
        intent.putExtra(getString(R.string.search_song_fav_key), getString(R.string.search_song_fav_key))
        intent.putExtra(SearchManager.QUERY, query)
        startActivity(intent)
        // Returns false, which lets SearchView also run its own default submit action after the
        // activity is started and the keyboard hidden.
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Hide the keyboard
        imm.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        return false
    }

    /**
     * Case-insensitive substring match on song name, artist name and playlist name using the
     * default locale. For example, query "Rain" becomes "rain" and keeps a song named "Purple
     * Rain" or one whose playlist is "Rainy Days".
     */
    private fun filter(models: List<Song>, query: String): ArrayList<Song> {
        val lowerCaseQuery = query.lowercase(Locale.getDefault())
        val filteredModelList = ArrayList<Song>()

        for (song in models) {
            val text = song.name.lowercase(Locale.getDefault())
            val name = song.artist_name!!.lowercase(Locale.getDefault())
            val albumName = song.playlist_name!!.lowercase(Locale.getDefault())
            if (text.contains(lowerCaseQuery) || (name.contains(lowerCaseQuery)) || (albumName.contains(lowerCaseQuery))) {
                filteredModelList.add(song)
            }
        }
        // Scrolls the list back to the top on every filter pass, so a narrowed result is not shown
        // from an old scroll position.
        favouriteList!!.scrollTo(0, 0)
        return filteredModelList
    }

    /**
     * Options are matched by their displayed label text. Camera uses permission request code 103
     * and gallery uses 104; the intent starts right away only when requestStoragePermission
     * returns true.
     */
    private fun selectImage() {
        val items = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_library))
        val builder = AlertDialog.Builder(ContextThemeWrapper(lifecycleActivity, R.style.AppTheme))
        builder.setTitle(getString(R.string.add_photo))
        builder.setItems(items) { _, item ->
            if (items[item] == getString(R.string.take_photo)) {
                userChosenTask = getString(R.string.take_photo)
                if (AppController.requestStoragePermission(requireActivity(), 103)) {
                    cameraIntent(requireActivity())
                }
            } else if (items[item] == getString(R.string.choose_from_library)) {
                userChosenTask = getString(R.string.choose_from_library)
                if (AppController.requestStoragePermission(requireActivity(), 104)) {
                    galleryIntent(requireActivity())
                }
            }
        }
        builder.show()
    }

    /**
     * Reads the thumbnail that the camera returns in the "data" extra of ACTION_IMAGE_CAPTURE,
     * compresses it to JPEG at quality 90, and Base64-encodes those bytes without line breaks for
     * the upload.
     */
    fun onCaptureImageResult(data: Intent?) {
        val thumbnail = data!!.extras!!["data"] as Bitmap?
        val bytes = ByteArrayOutputStream()
        thumbnail!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        val encodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        // The same JPEG bytes are also written to a file named by the current time in
        // milliseconds, for example 1700000000000.jpg. A write failure is only printed, and the
        // upload below goes ahead either way.
        val destination = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")
        var fo: FileOutputStream
        try {
            destination.createNewFile()
            fo = FileOutputStream(destination)
            fo.use { it.write(bytes.toByteArray()) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val IMAGE_URL = MainActivity.PROFILE_IMAGE_URL
        val profileIMAGE_URL = AppController.urlSpace.replace(IMAGE_URL, "%20")
        // The picture view shows the new thumbnail before the server replies; uploadImage does not
        // change it back on failure.
        profileImage!!.setImageBitmap(thumbnail)
        uploadImage(requireActivity() as Activity, AppController.USER_ID!!, encodedImage, profileIMAGE_URL)
    }

    /**
     * Same JPEG-then-Base64 encoding as the camera path, but at quality 70 and without line
     * breaks.
     */
    fun getEncoded64ImageStringFromBitmap(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        val byteFormat = stream.toByteArray()
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP)
    }

    /**
     * If data is null or decoding throws, bm stays null. setImage then clears the picture and
     * uploadImage is called with a null image string.
     */
    fun onSelectFromGalleryResult(activity: Activity, data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(activity.contentResolver, data.data)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        setImage(activity, bm)
    }

    private fun setImage(activity: Activity, image: Bitmap?) {
        // Looks up profile_pic in the whole activity rather than this fragment's view, so it works
        // with any activity passed in.
        val imageView = activity.findViewById<View>(R.id.profile_pic) as ImageView
        imageView.setImageBitmap(image)
        val IMAGE_URL = MainActivity.PROFILE_IMAGE_URL
        val profileIMAGE_URL = AppController.urlSpace.replace(IMAGE_URL, "%20")
        val strImage = encodeTobase64(image) // Convert to base64 before saving on server
        uploadImage(activity, AppController.USER_ID!!, strImage, profileIMAGE_URL)
    }

    /**
     * Returns null for a null bitmap. Otherwise it uses JPEG at quality 50 with Base64.DEFAULT,
     * which, unlike NO_WRAP, inserts line breaks into the output.
     */
    private fun encodeTobase64(image: Bitmap?): String? {
        System.gc()
        if (image == null) return null
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * Resolves a content URI to the file path in MediaStore's DATA column. When the query returns
     * no cursor, it falls back to the URI's own path component.
     */
    private fun getPath(contentUri: Uri?): String? {
        if (contentUri == null) return null
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = requireActivity().contentResolver.query(contentUri, proj, null, null, null)

        if (cursor != null) {
            cursor.use {
                val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                it.moveToFirst()
                return it.getString(columnIndex)
            }
        } else {
            return contentUri.path
        }
    }

    /**
     * A swipe reloads only when nothing is loaded yet and the network is up; otherwise the gesture
     * just ends.
     */
    override fun onRefresh() {
        if (profilePlayListAdapter == null || profilePlayListAdapter!!.itemCount == 0) {
            if (AppController.isNetworkConnected()) {
                profileFavourites?.clear()
                cGetFavsThreadAsync()
            }
        }
        // The spinner is stopped straight away; a load started above turns it back on from
        // getFavsThread2.
        if (favSwipeRefreshLayout != null) favSwipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * Unlike onRefresh, this always clears the list and reloads, without checking the adapter or
     * the network.
     */
    private fun refreshGet() {
        profileFavourites?.clear()
        cGetFavsThreadAsync()
    }

    /**
     * GlobalScope.async with no dispatcher runs on the default background pool, so
     * requireActivity() is evaluated there. The returned Deferred is never awaited by the callers
     * here.
     */
    private fun cGetFavsThreadAsync() = GlobalScope.async { getFavsThread(requireActivity()) }
    /**
     * Each call quits the previous WorkerThread, then creates, starts and stores a new one. onDestroy quits only the one held
     * in the field. The thread is started before its handler is prepared, and the task is posted
     * only after that.
     */
    private fun getFavsThread(activity: Activity) {
        fragmentFavAppWorkerThread?.quit()
        fragmentFavAppWorkerThread = WorkerThread(PROFILE_PLAYLIST_FRAG_TAG)
        // The runnable captures the activity passed in, so the later UI work uses that activity
        // even if the fragment is re-attached.
        val task = Runnable { getFavsThread2(activity) }
        fragmentFavAppWorkerThread!!.start()
        fragmentFavAppWorkerThread!!.prepareHandler()
        fragmentFavAppWorkerThread!!.postTask(task)
    }

    /**
     * Runs on the worker thread only to post back to AppController.handler, where the spinner is
     * shown and the request is built and queued.
     */
    private fun getFavsThread2(activity: Activity) {
        AppController.handler.post {
            if (favSwipeRefreshLayout != null) favSwipeRefreshLayout?.isRefreshing = true
            getProfileSongs(activity)
        }

        AppController.handler.post { }
    }

    /**
     * Shows the progress bar and hides the retry layout, then sends the request. Both listeners
     * undo the spinner and progress bar, so the loading UI ends whichever way the request
     * finishes.
     */
    fun getProfileSongs(activity: Activity) {
        ppProgressBar!!.visibility = View.VISIBLE
        if (refreshLayout != null) refreshLayout!!.visibility = View.GONE

        val listener: Response.Listener<String> = Response.Listener { response ->
            ThePlugLog.i(PROFILE_PLAYLIST_FRAG_TAG, "getProfileSongs RESPONSE: $response")
            // Stops if the fragment was detached while the request was in flight, because the code
            // below calls getString and touches views.
            if (!isAdded) return@Listener
            if (response != null && response.isNotEmpty()) {
                errorFLAG = false
                if (favSwipeRefreshLayout != null) favSwipeRefreshLayout!!.isRefreshing = false
                ppProgressBar!!.visibility = View.GONE
                // A fresh list is built for each response instead of appending, so repeated loads
                // never duplicate songs.
                profileFavourites = ArrayList()
                try {
                    // The body must be a JSON array of objects. A body that is not valid JSON goes
                    // to the JSONException branch, which falls back to local favourites.
                    val profileSongs = JSONArray(response)
                    for (i in 0 until profileSongs.length()) {
                        val profileSongsObjects = profileSongs.getJSONObject(i)
                        val song = Song()
                        // JSON keys come from string resources. optInt gives 0 and optString gives
                        // an empty string for a missing key, so a partial object still becomes a
                        // Song.
                        song.id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.id))
                        song.name = profileSongsObjects.optString(AppController.appContext.getString(R.string.name))
                        song.artist_name = profileSongsObjects.optString(AppController.appContext.getString(R.string.artist_name))
                        song.length = profileSongsObjects.optInt(AppController.appContext.getString(R.string.length))
                        song.album_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.album_id))
                        song.num = profileSongsObjects.optInt(AppController.appContext.getString(R.string.num))
                        song.artist_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.artist_id))
                        song.filename = profileSongsObjects.optString(AppController.appContext.getString(R.string.filename))
                        song.album_image = profileSongsObjects.optString(AppController.appContext.getString(R.string.album_image))
                        song.position = profileSongsObjects.optInt(AppController.appContext.getString(R.string.pos))
                        song.genre_name = profileSongsObjects.optString(AppController.appContext.getString(R.string.genre_name))
                        song.album_name = profileSongsObjects.optString(AppController.appContext.getString(R.string.album_name))
                        song.album_file = profileSongsObjects.optString(AppController.appContext.getString(R.string.album_file))
                        song.year = profileSongsObjects.optString(AppController.appContext.getString(R.string.year))
                        song.album_length = profileSongsObjects.optInt(AppController.appContext.getString(R.string.album_length))
                        song.ndisc = profileSongsObjects.optInt(AppController.appContext.getString(R.string.ndisc))
                        song.playlist_user_id = profileSongsObjects.optString(AppController.appContext.getString(R.string.playlist_user_id))
                        song.song_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.song_id))
                        song.created_at = profileSongsObjects.optString(AppController.appContext.getString(R.string.created_at))
                        song.playlist_songs_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.playlist_songs_id))
                        song.playlist_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.playlist_id))
                        song.playlist_name = profileSongsObjects.optString(AppController.appContext.getString(R.string.playlist_name))
                        song.item_count = profileSongsObjects.optInt(AppController.appContext.getString(R.string.item_count))
                        song.playlist_type_id = profileSongsObjects.optInt(AppController.appContext.getString(R.string.playlist_type_id))
                        song.playlist_created_at = profileSongsObjects.optString(AppController.appContext.getString(R.string.playlist_created_at))
                        song.playlist_updated_at = profileSongsObjects.optString(AppController.appContext.getString(R.string.playlist_updated_at))

                        profileFavourites!!.add(song)
                    }

                    // A new adapter is built over the new list, and the RecyclerView is looked up
                    // again in the passed activity, so the adapter is attached even if the field
                    // points at an old view.
                    profilePlayListAdapter = ProfilePlayListAdapter(activity, profileFavourites!!)
                    favouriteList = activity.findViewById(R.id.list_song_fav)
                    if (favouriteList != null) favouriteList!!.adapter = profilePlayListAdapter
                    if (profilePlayListAdapter != null) {
                        profilePlayListAdapter!!.notifyDataSetChanged()
                    }

                    // An empty array produces an empty adapter and shows the add-favourite hint;
                    // any songs hide it.
                    if (profilePlayListAdapter != null && profilePlayListAdapter!!.itemCount == 0) {
                        if (addFavouriteHint != null) addFavouriteHint!!.visibility = View.VISIBLE
                    } else {
                        if (addFavouriteHint != null) addFavouriteHint!!.visibility = View.GONE
                    }

                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // The header image is taken from the first song's artist, but only when no
                    // music is playing, since playback broadcasts update the image in updateUI.
                    if (profilePlayListAdapter != null && profilePlayListAdapter!!.itemCount > 0) {
                        val profile = profilePlayListAdapter!!.getItemAtPosition(0)
                        if (profile != null) {
                            if (!audioManager.isMusicActive)
                                getPlaylistImage(activity, profile.artist_name, profile.artist_id)
                        }
                    }

                    // For example, three songs of 120000, 180000 and 200000 give a total of
                    // 500000, shown as "3 songs" followed by the separator and that total as
                    // formatted by getMilliTime.
                    if (profilePlayListAdapter != null)
                        calculateTotalLength(activity, profilePlayListAdapter!!.itemCount)

                    // After a successful parse the album details header is shown and the FAB is
                    // hidden. getLocalFavourites does the opposite for the offline fallback.
                    if (adLayout != null) adLayout!!.visibility = View.VISIBLE
                    if (fabChangePicture != null) fabChangePicture!!.hide()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    getLocalFavourites()
                }
            } else {
                // Empty-body branch: the load is marked failed for a reconnect retry. The hint,
                // and the retry layout when offline, are shown only when one of the two ad-free
                // preferences is set.
                ppProgressBar!!.visibility = View.GONE
                errorFLAG = true
                if (favSwipeRefreshLayout != null) favSwipeRefreshLayout!!.isRefreshing = false
                val isAdFree = AppController.prefs.getBoolean(getString(R.string.key_adfree)) || AppController.prefs.getBoolean(getString(R.string.intox_adfree))
                if (isAdFree && addFavouriteHint != null || isAdFree && addFavouriteHint != null) {
                    addFavouriteHint!!.visibility = View.VISIBLE
                }
                if (!AppController.isNetworkConnected() && isAdFree && refreshLayout != null ||
                        !AppController.isNetworkConnected() && isAdFree && refreshLayout != null) {
                    refreshLayout!!.visibility = View.VISIBLE
                }
                // The FAB is shown only while the details header is hidden, so the two never
                // appear together after this branch.
                if (adLayout != null && adLayout!!.visibility == View.GONE) {
                    if (fabChangePicture != null) fabChangePicture!!.show()
                }
            }
        }

        // Network or server errors mark the load failed. The retry layout appears only when no
        // songs are shown, so an earlier list stays on screen without a retry prompt.
        val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(PROFILE_PLAYLIST_FRAG_TAG, "getProfileSongs: Error getting favourite songs")
            errorFLAG = true
            if (favSwipeRefreshLayout != null) favSwipeRefreshLayout!!.isRefreshing = false
            ppProgressBar!!.visibility = View.GONE
            if (refreshLayout != null) {
                if (profileFavourites!!.isEmpty()) {
                    refreshLayout!!.visibility = View.VISIBLE
                }
            }
        }

        // The request is queued on the app-wide Volley queue; its listeners are called later,
        // after this method has returned.
        val stringFavRequest = GetProfileSongsPostRequest(listener, errorListener)
        AppController.appInstance.addToRequestQueue(stringFavRequest)
    }

    /**
     * Loads the artist picture into the details header and makes it open that artist's albums when
     * tapped. It is called with the first song's artist after a load and with the playing track's
     * artist from updateUI.
     */
    fun getPlaylistImage(activity: Activity, artist: String?, artistID: Int) {
        adAlbumImage = activity.findViewById(R.id.albumDetailsImage)
        adAlbumImage?.visibility = View.VISIBLE

        if (adAlbumImage != null) {
            // The image URL is the base artist URL plus the id and ".jpg"; for example, id 42
            // gives the base followed by "42.jpg", then passed through
            // AppController.urlSpace.replace with "%20".
            val albumImageUrl = AppController.baseArtistImageUrl + artistID + ".jpg"
            val albumSpaceUrl = albumImageUrl
            val imageUrl = AppController.urlSpace.replace(albumSpaceUrl, "%20")
            // Picasso scales the image to 50 by 50 and center-crops it, but onlyScaleDown leaves
            // smaller images at their size. The launcher icon shows while loading and the month
            // image on error.
            Picasso.get()
                    .load(imageUrl)
                    .resize(50, 50)
                    .centerCrop()
                    .onlyScaleDown()
                    .placeholder(R.mipmap.ic_launcher)
                    .error(AppController.monthImageResource)
                    .into(adAlbumImage)
            adAlbumImage!!.setOnClickListener { AppController.viewArtistAlbum(activity, AlbumSongsActivity.albumSongsLayout, artistID, artist, getString(R.string.artist_album_key), adAlbumImage) }
        }
    }

    private fun pictureFileCheck(url: String) {
        PictureCheckTask(url, this).execute(url)
    }

    /**
     * Sums every song's length in the full list, not just the filtered items. The count passed in
     * picks the wording: 1 gives "1 song", anything else, including 0, gives "N songs".
     */
    private fun calculateTotalLength(activity: Activity, listTotalCount: Int) {
        adAlbumDetails = activity.findViewById(R.id.albumDetails)
        var trackLength = 0
        if (profileFavourites != null) {
            for (song in profileFavourites!!) {
                trackLength += song.length
            }
        }
        val spacer = activity.getString(R.string.dot_separator)
        val totalLength = AppController.getMilliTime(trackLength, activity.getString(R.string.stream_key))
        val trackCountLength =
                if (listTotalCount == 1) "$listTotalCount song$spacer$totalLength"
                else "$listTotalCount songs$spacer$totalLength"

        if (adAlbumDetails != null) adAlbumDetails!!.text = trackCountLength
    }

    /**
     * Forwards each playback progress broadcast to updateUI while the receiver is registered
     * between onResume and onPause.
     */
    private val broadcastFragReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, serviceIntent: Intent) {
            updateUI(serviceIntent)
        }
    }

    private fun updateUI(serviceIntent: Intent) {
        val dataBundle = serviceIntent.extras
        if (dataBundle != null) {
            // Copies the playback state from the broadcast into AppController's service_* fields.
            // Keys come from string resources; a missing int key reads as 0 and a missing string
            // key as null.
            AppController.service_bufferLevel = dataBundle.getInt(getString(R.string.buffering_level))
            AppController.service_counter = dataBundle.getInt(getString(R.string.counter))
            AppController.service_media_max = dataBundle.getInt(getString(R.string.mediamax))
            AppController.service_AudioLink = dataBundle.getString(getString(R.string.audioLink))
            AppController.service_AlbumName = dataBundle.getString(getString(R.string.album_name))
            AppController.service_TrackTitle = dataBundle.getString(getString(R.string.name))
            AppController.service_TrackID = dataBundle.getInt(getString(R.string.song_id))
            AppController.service_TrackLength = dataBundle.getInt(getString(R.string.song_length))
            AppController.service_TrackArtist = dataBundle.getString(getString(R.string.artist_name))
            AppController.service_ImageURL = dataBundle.getString(getString(R.string.image_url))
            AppController.service_PlaylistName = dataBundle.getString(getString(R.string.playlist_name))
            AppController.service_Adapter = dataBundle.getString(getString(R.string.adapter))
            AppController.service_AlbumID = dataBundle.getInt(getString(R.string.id))
            AppController.service_AlbumFile = dataBundle.getString(getString(R.string.album_file))
            AppController.service_AlbumYear = dataBundle.getString(getString(R.string.year))
            AppController.service_AlbumGenre = dataBundle.getString(getString(R.string.genre_name))
            AppController.service_AlbumLength = dataBundle.getInt(getString(R.string.album_length))
            AppController.service_AlbumDiscNo = dataBundle.getInt(getString(R.string.ndisc))
            AppController.service_ArtistID = dataBundle.getInt(getString(R.string.artist_id))
        }

        // Any loaded adapter brings the details header back on each broadcast, even after
        // getLocalFavourites hid it.
        if (profilePlayListAdapter != null) {
            if (adLayout != null) adLayout!!.visibility = View.VISIBLE
        }

        // The list refresh and artist image reload run only while the stored load count is below
        // 10. onResume resets that count, and addBSLoadCount is called on each of these runs.
        if (AppController.prefs.getBSLoadCount < 10) {
            AppController.prefs.addBSLoadCount()
            if (profilePlayListAdapter != null) {
                profilePlayListAdapter!!.notifyDataSetChanged()
            }

            getPlaylistImage(requireActivity(), AppController.service_TrackArtist, AppController.service_ArtistID)
        }

        // Updates the repeat button on every broadcast, outside the load count limit.
        AppController.setRepeatButtonState(requireActivity(), buttonRepeat)
    }

    /**
     * Public hook for other code to redraw the shared adapter; it does nothing before the first
     * load.
     */
    fun notifyAdapter() {
        if (profilePlayListAdapter != null) profilePlayListAdapter!!.notifyDataSetChanged()
    }

    /**
     * These members are shared by all instances of the fragment. The adapter and progress bar
     * therefore hold the ones set by the last view created or the last load finished.
     */
    companion object {
        const val PROFILE_PLAYLIST_FRAG_TAG = "ProfilePlaylistFragment:"
        var ppProgressBar: ProgressBar? = null
        var profilePlayListAdapter: ProfilePlayListAdapter? = null

        /**
         * The chooser is started from the activity, so the picked image is delivered to that
         * activity's onActivityResult with request code 112.
         */
        fun galleryIntent(activity: Activity) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), 112)
        }

        /**
         * Started without an output URI, so the camera returns only a thumbnail in the "data"
         * extra, which onCaptureImageResult reads; the request code is 111.
         */
        fun cameraIntent(activity: Activity) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            activity.startActivityForResult(intent, 111)
        }
    }

    /**
     * Checks with a HEAD request whether a picture exists at the URL. If it does, the delete,
     * change and edit menu opens; otherwise the gallery opens directly, after the storage
     * permission check with code 104.
     */
    private fun imageButtonClick(url: String) {
        class PictureCheckTask : AsyncTask<String, Void, Boolean>() {
            override fun onPreExecute() {}
            override fun doInBackground(vararg params: String): Boolean {
                return try {
                    // setFollowRedirects is a static setting for every HttpURLConnection in the
                    // process, not just this one. With it off, a redirect reply is not HTTP 200,
                    // so it counts as no picture.
                    HttpURLConnection.setFollowRedirects(false)
                    val conn = URL(params[0]).openConnection() as HttpURLConnection
                    // HEAD fetches only the status line and headers. Any exception, such as no
                    // network, makes the check return false and leads to the gallery path.
                    conn.requestMethod = "HEAD"
                    ThePlugLog.e(PROFILE_PLAYLIST_FRAG_TAG, "imageButtonClick: ${conn.responseCode}")
                    (conn.responseCode == HttpURLConnection.HTTP_OK).also { conn.disconnect() }
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

            /**
             * Runs on the main thread after the check; the result is never null here because
             * doInBackground always returns a Boolean.
             */
            override fun onPostExecute(result: Boolean?) {
                if (result!!) {
                    ThePlugLog.i(PROFILE_PLAYLIST_FRAG_TAG, "imageButtonClick: Picture is Available: $result")
                    editImage()
                } else {
                    ThePlugLog.i(PROFILE_PLAYLIST_FRAG_TAG, "imageButtonClick: Picture Unavailable: $result")
                    if (AppController.requestStoragePermission(requireActivity(), 104)) {
                        galleryIntent(requireActivity())
                    }
                }
            }
        }

        val task = PictureCheckTask()
        task.execute(url)
    }

    /**
     * Options are compared by label text. Delete asks for confirmation first, change opens the
     * gallery after the permission check with code 104, and edit account opens the user edit
     * dialog.
     */
    private fun editImage() {
        val items = arrayOf<CharSequence>(getString(R.string.delete_photo), getString(R.string.change_photo), getString(R.string.edit_account))
        val builder = AlertDialog.Builder(ContextThemeWrapper(lifecycleActivity, R.style.AppTheme))
        builder.setTitle(getString(R.string.app_name))
        builder.setItems(items) { _, item ->
            if (items[item] == getString(R.string.delete_photo)) {
                userChosenTask = getString(R.string.delete_photo)
                // Not cancelable, so the user must pick yes or no before anything else.
                val builder1 = AlertDialog.Builder(ContextThemeWrapper(lifecycleActivity, R.style.AppTheme))
                builder1.setTitle(R.string.app_name)
                builder1.setMessage(getString(R.string.delete_photo_question))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.alert_dialog_yes)) { _, _ ->
                            val IMAGE_URL: String = MainActivity.PROFILE_IMAGE_URL
                            val DELETE_IMAGE_URL: String = AppController.urlSpace.replace(IMAGE_URL, "%20")
                            // Passes the shared ppProgressBar and the current profileImage so
                            // deleteImage can show progress and reset the picture to the month
                            // image on success.
                            deleteImage(requireActivity() as Activity, AppController.USER_ID!!, DELETE_IMAGE_URL, ppProgressBar, profileImage!!)
                        }
                        .setNegativeButton(getString(R.string.alert_dialog_no)) { d, _ -> d.cancel() }
                val alert11 = builder1.create()
                alert11.show()

            } else if (items[item] == getString(R.string.change_photo)) {
                // Same gallery path as the unavailable-picture branch of imageButtonClick.
                userChosenTask = getString(R.string.change_photo)
                if (AppController.requestStoragePermission(requireActivity(), 104)) {
                    galleryIntent(requireActivity())
                }

            } else if (items[item] == getString(R.string.edit_account)) {
                userChosenTask = getString(R.string.edit_account)
                AppController.loginUserEditDialog(requireActivity() as Activity, AppController.USER_EMAIL!!)
            }
        }
        builder.show()
    }

    /**
     * Sends the Base64 image for the user id. img_url is used only on success, to clear Picasso's
     * cache for that URL so the next load fetches the new picture.
     */
    private fun uploadImage(activity: Activity, user_id: String, image: String?, img_url: String) {
        val responseListener: Response.Listener<String> = Response.Listener { response ->
            ThePlugLog.i(PROFILE_PLAYLIST_FRAG_TAG, "uploadImage RESPONSE: $response")
            // The progress bar is hidden only for a non-empty response; an empty response or a
            // network error leaves it as it was.
            if (response != null && response.isNotEmpty()) {
                if (ppProgressBar != null) {
                    ppProgressBar!!.visibility = View.GONE
                }

                // The reply is matched by substring, so "success_msg" anywhere in the text counts
                // as success, and the account refresh flag is set for other screens to read.
                if (response.contains("success_msg")) {
                    Picasso.get().invalidate(img_url)
                    AppController.USER_ACCOUNT_REFRESH = true
                } else if (response.contains("error_msg")) {
                    ThePlugLog.e(PROFILE_PLAYLIST_FRAG_TAG, "uploadImage: " + activity.getString(R.string.image_processing_error))
                    AppController.showToastShort(activity, activity.getString(R.string.image_processing_error))
                }
            }
        }

        // Upload failures are only logged; no toast is shown and the picture already set locally
        // is left in place.
        val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            ThePlugLog.e(PROFILE_PLAYLIST_FRAG_TAG, "uploadImage: Error uploading image")
        }

        val profileUploadRequest = UploadImagePostRequest(user_id, image, responseListener, errorListener)
        AppController.appInstance.addToRequestQueue(profileUploadRequest)
    }

    /**
     * Shows the progress bar while the delete request runs, and hides it in both the success and
     * error listeners.
     */
    private fun deleteImage(activity: Activity, user_id: String, img_url: String, progressBar: ProgressBar?, imageView: ImageView) {
        progressBar?.visibility = View.VISIBLE
        val responseListener: Response.Listener<String> = Response.Listener { response ->
            progressBar?.visibility = View.GONE
            // On success the picture falls back to the month image, Picasso's cached copy of the
            // URL is removed, and the account refresh flag is set.
            if (response.contains("success_msg")) {
                imageView.setImageResource(AppController.monthImageResource)

                Picasso.get().invalidate(img_url)
                AppController.USER_ACCOUNT_REFRESH = true
            } else if (response.contains("error_msg")) {
                ThePlugLog.e(PROFILE_PLAYLIST_FRAG_TAG, "deleteImage: " + activity.getString(R.string.image_processing_error))
                AppController.showToastShort(activity, activity.getString(R.string.image_processing_error))
            }
        }

        // Unlike uploadImage, a delete failure also shows a generic error toast.
        val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            progressBar?.visibility = View.GONE
            AppController.showToastShort(activity, activity.getString(R.string.error_occurred))
        }

        // Queued on the same app-wide Volley queue as the other requests; only the user id is
        // sent, as the image is identified by the user.
        val profileDeleteRequest = DeleteImagePostRequest(user_id, responseListener, errorListener)
        AppController.appInstance.addToRequestQueue(profileDeleteRequest)
    }
}
