/*
 * Keeps an album list for the UI in state flows, seeding it from the prefs cache and then
 * refreshing it from the server. On startup, initializeLocalAndRemoteSync either asks the server
 * for its sync date and fetches the full list only when that date, the stored device tag or the
 * update flag calls for it, or fetches directly on a first run with an empty cache. A successful
 * fetch parses the JSON off the main thread, resets the update flag and device tag, replaces the
 * cache, stores the pending sync date and publishes the list. Failures set the error flag and
 * leave the published list unchanged.
 */
package com.galralor.theplug.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.utility.ThePlugLog
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AlbumsViewModel : ViewModel() {

    // Albums List State
    private val _albumsState = MutableStateFlow<List<Album>>(emptyList())
    val albumsState: StateFlow<List<Album>> = _albumsState.asStateFlow()

    // Loading State
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Error State
    private val _isError = MutableStateFlow(false)

    // Refresh State
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Server sync date waiting to be stored once the album fetch succeeds
    @Volatile
    private var pendingAlbumSyncDate: String? = null

    fun initializeLocalAndRemoteSync() {
        // 1. Load local cached data immediately
        val cachedAlbums = AppController.prefs.loadAlbumsList
        // An empty cache leaves the state as emptyList, so a later check or fetch shows the
        // loading flag instead of updating silently.
        if (cachedAlbums.isNotEmpty()) {
            _albumsState.value = cachedAlbums
        }

        // 2. Check for updates
        if (!AppController.prefs.firstRun) {
            // When firstRun is set and the cache already holds albums, neither branch runs and no
            // network call is made.
            checkAlbumsUpdateRemote()
        } else if (cachedAlbums.isEmpty()) {
            // On first run with an empty local cache, fetch from the network
            refreshAlbums()
        }
    }

    /**
     * Fetches albums from the network.
     */
    fun refreshAlbums() {
        // isRefreshing stays true for the whole fetch because fetchRemoteAlbums suspends until the
        // response is parsed.
        viewModelScope.launch {
            _isRefreshing.value = true
            _isError.value = false
            fetchRemoteAlbums()
            _isRefreshing.value = false
        }
    }

    private fun checkAlbumsUpdateRemote() {
        viewModelScope.launch {
            // Loading is shown only when there is nothing on screen; with cached albums the update
            // check runs without it.
            _isLoading.value = _albumsState.value.isEmpty()
            _isError.value = false

            // Suspends until the Volley callback resumes it, and every handled failure resumes
            // with false, so no full fetch follows.
            val hasUpdate = checkAlbumsUpdatePayload()
            if (hasUpdate) {
                fetchRemoteAlbums()
            }
            _isLoading.value = false
        }
    }

    private suspend fun fetchRemoteAlbums() {
        // Set loading only if no update is pending
        if (AppController.prefs.getInt(AppController.appContext.getString(R.string.key_update_album_value)) == 0) {
            _isLoading.value = _albumsState.value.isEmpty()
        }

        try {
            // Suspending network call through the repository
            val response = AppController.appRepository.fetchRemoteResponse("getalbums", 0)

            // A null or empty body is treated like unparseable JSON, which also sets the global
            // NETWORK_MAIN_REFRESH flag.
            if (!response.isNullOrEmpty()) {
                // Perform JSON parsing on a background thread
                withContext(Dispatchers.IO) {
                    try {
                        val resultAlbumsArray = JSONArray(response)
                        val freshAlbumsList = Constant.getAlbumResultArray(resultAlbumsArray)

                        // Handle syncing/updating local storage
                        handleAlbumSync(freshAlbumsList)

                        // Update storage and state
                        AppController.prefs.removeCachedAlbumsList()
                        // handleAlbumSync must run before the cache is replaced, since it compares
                        // against the old cached list.
                        AppController.prefs.storeAlbumsList(freshAlbumsList)
                        // The sync date from checkAlbumsUpdatePayload is committed only after the
                        // list is stored, so a failed fetch keeps the old date and the next check
                        // asks again; a plain refreshAlbums call writes no date when none is
                        // pending.
                        pendingAlbumSyncDate?.let { AppController.prefs.putString("albumSyncDate", it) }
                        pendingAlbumSyncDate = null
                        _albumsState.value = freshAlbumsList

                    } catch (e: Exception) {
                        e.printStackTrace()
                        handleAlbumsParseError()
                    }
                }
            } else {
                handleAlbumsParseError()
            }
        } catch (e: Exception) {
            // Covers failures from the repository call itself; only the error flag is set here,
            // not NETWORK_MAIN_REFRESH.
            e.printStackTrace()
            handleAlbumsError()
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Posts tag getsyncdate with the app version and expects JSON carrying success, error and a
     * getsyncdate object; the answer is true only when a full fetch is needed.
     */
    private suspend fun checkAlbumsUpdatePayload(): Boolean = suspendCancellableCoroutine { continuation ->
        val stringRequest = object : StringRequest(
            Request.Method.POST,
            Constant.API_URL,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    ThePlugLog.i("AlbumsFragment:", "checkAlbumsUpdate RESPONSE: OK")
                    if (!response.isNullOrEmpty()) {
                        try {
                            val jObj = JSONObject(response)
                            val success = jObj.getString("success")
                            val error = jObj.getString("error")

                            // Only a success value of 1 reads the sync date; any other value
                            // answers false, logging when error is 1.
                            if (Integer.parseInt(success) == 1) {
                                val jMdata: JSONObject = jObj.getJSONObject("getsyncdate")
                                val syncDate = jMdata.getString(AppController.appContext.getString(R.string.sync_date))
                                // The device tag is the fixed prefix plus this device's ID; it is
                                // compared with the stored albumPrefID, which handleAlbumSync
                                // rewrites after a fetch.
                                val mResp = "AlbumsFragment:" + AppController.getDeviceID
                                val mPrefId = AppController.prefs.getString(Constant.albumPrefID)

                                // A fetch is needed when the server sync date differs from the
                                // stored one, when the stored device tag does not match this
                                // device, or when the update flag is 1. The new sync date is
                                // stored only after the fetch succeeds.
                                if ((AppController.prefs.getString("albumSyncDate") != syncDate) ||
                                    (mResp != mPrefId) ||
                                    (AppController.prefs.getInt(AppController.appContext.getString(R.string.key_update_album_value)) == 1)) {
                                    // The date is kept before resuming so that fetchRemoteAlbums,
                                    // which runs next, can store it once the fetch succeeds.
                                    pendingAlbumSyncDate = syncDate
                                    continuation.resume(true)
                                } else {
                                    continuation.resume(false)
                                }
                            } else {
                                if (Integer.parseInt(error) == 1) {
                                    ThePlugLog.d("AlbumsFragment:", "checkAlbumsUpdate: Error getting sync_date")
                                }
                                continuation.resume(false)
                            }
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                            continuation.resume(false)
                        }
                    } else {
                        continuation.resume(false)
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    error.printStackTrace()
                    continuation.resume(false)
                }
            }
        ) {
            override fun getParams(): Map<String, String> {
                return mapOf("tag" to "getsyncdate", "version" to AppController.appVersion)
            }
        }

        // Cancelling the coroutine, for example when viewModelScope is cleared, also cancels the
        // queued Volley request.
        continuation.invokeOnCancellation {
            stringRequest.cancel()
        }

        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Compares the added day of the first fresh album with that of the first cached album; when
     * the fresh one is later, the update flag is 1, or the device tag differs, it stores this
     * device's tag and resets the flag to 0.
     */
    private fun handleAlbumSync(freshAlbumsList: ArrayList<Album>) {
        // An empty fresh list changes nothing, so the flag and tag keep their values.
        if (freshAlbumsList.isEmpty()) return

        val mResp = "AlbumsFragment:" + AppController.getDeviceID
        val mPrefId = AppController.prefs.getString(Constant.albumPrefID)
        val cachedAlbumsList = AppController.prefs.loadAlbumsList

        // With no cached list there is nothing to compare, so the flag and tag are left as they
        // are.
        if (cachedAlbumsList.isNotEmpty()) {
            val prodAdded = cachedAlbumsList[0].added
            val newProdAdded = freshAlbumsList[0].added

            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            try {
                // A null added value becomes an empty string, which fails to parse; the catch
                // below then skips the update.
                val freshDate = sdf.parse(newProdAdded ?: "")
                val cachedDate = sdf.parse(prodAdded ?: "")

                if (cachedDate != null && freshDate != null &&
                    (freshDate.after(cachedDate) ||
                        (AppController.prefs.getInt(AppController.appContext.getString(R.string.key_update_album_value)) == 1) ||
                        (mResp != mPrefId))) {

                    if (mResp != mPrefId) AppController.prefs.putString(Constant.albumPrefID, mResp)
                    AppController.prefs.putInt(AppController.appContext.getString(R.string.key_update_album_value), 0)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Parse errors also raise the global NETWORK_MAIN_REFRESH flag, unlike network errors.
     */
    private fun handleAlbumsParseError() {
        _isError.value = true
        AppController.NETWORK_MAIN_REFRESH = true
    }

    private fun handleAlbumsError() {
        _isError.value = true
    }
}
