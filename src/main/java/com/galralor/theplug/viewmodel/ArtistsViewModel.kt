/*
 * Keeps an observable list of artists that starts from a local cache and is refreshed from the
 * remote API. On start, the cached list is shown first. Then either a sync-date check runs, when
 * this is not the first run, or a full fetch runs, when it is the first run and the cache is
 * empty. The sync-date check triggers a full fetch only when the server's date or this device's
 * tag differs from the stored values. The new date and tag wait in pending fields and are saved
 * only after the fetched list has been parsed and cached.
 */
package com.galralor.theplug.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Artist
import com.galralor.theplug.utility.ThePlugLog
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
import kotlin.coroutines.resume

class ArtistsViewModel : ViewModel() {

    // Data State
    internal val _artistsState = MutableStateFlow<List<Artist>>(emptyList())
    val artistsState: StateFlow<List<Artist>> = _artistsState.asStateFlow()

    // UI State
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Cleared at the start of every refresh or update check, and set to true when the fetch, the
     * response or the parsing fails.
     */
    internal val _isError = MutableStateFlow(false)

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Sync date and device tag awaiting a successful artist list fetch
    private var pendingSyncDate: String? = null
    private var pendingSyncTag: String? = null

    /**
     * Emitting the cache first lets the screen show data before any network call. On a first run
     * with a non-empty cache, no network request is made here.
     */
    fun initializeLocalAndRemoteSync() {
        val cachedList = AppController.prefs.loadArtistsList
        if (cachedList.isNotEmpty()) {
            _artistsState.value = cachedList
        }

        if (!AppController.prefs.firstRun) {
            checkArtistsUpdateRemote()
        } else if (cachedList.isEmpty()) {
            refreshArtists()
        }
    }

    /**
     * Always does a full fetch and skips the sync-date check; isRefreshing stays true until the
     * suspending fetch returns.
     */
    fun refreshArtists() {
        viewModelScope.launch {
            _isRefreshing.value = true
            _isError.value = false
            fetchRemoteArtists()
            _isRefreshing.value = false
        }
    }

    private fun checkArtistsUpdateRemote() {
        viewModelScope.launch {
            // The loading indicator shows only when nothing is on screen: with five cached
            // artists, isLoading stays false during the check.
            _isLoading.value = _artistsState.value.isEmpty()
            _isError.value = false

            val isUpdateAvailable = checkArtistsUpdatePayload()
            if (isUpdateAvailable) {
                fetchRemoteArtists()
            }
            _isLoading.value = false
        }
    }

    /**
     * Exceptions thrown by the repository set the error flag here, while handleArtistsResponse
     * reports its own parsing errors.
     */
    private suspend fun fetchRemoteArtists() {
        try {
            val response = AppController.appRepository.fetchRemoteResponse("getartists", 0)
            handleArtistsResponse(response)
        } catch (e: Exception) {
            e.printStackTrace()
            _isError.value = true
        }
    }

    /**
     * Suspends until a Volley listener resumes it. It resumes true only when an update is needed
     * and false on the other paths, so a failed check never leads to a fetch.
     */
    private suspend fun checkArtistsUpdatePayload(): Boolean = suspendCancellableCoroutine { continuation ->
        val stringRequest = object : StringRequest(
            Method.POST, Constant.API_URL,
            Response.Listener<String?> { response ->
                ThePlugLog.i("ArtistsFragment", "checkArtistsUpdate RESPONSE: OK")
                if (!response.isNullOrEmpty()) {
                    try {
                        val jsonObj = JSONObject(response)
                        val success = jsonObj.getString("success")
                        val error = jsonObj.getString("error")

                        if (success.toInt() == 1) {
                            val syncDateObj = jsonObj.getJSONObject("getsyncdate")

                            //date of the sync
                            val artists_sync_date = syncDateObj.getString(AppController.appContext.getString(R.string.sync_date))

                            // tag identifying the device that stored the artists sync
                            val artistsIdTag = AppController.getDeviceID.let { "ArtistsFragment:" + it }

                            val prefsArtistsSyncDate = AppController.prefs.getString("artistSyncDate")
                            val prefsArtistsSyncTag = AppController.prefs.getString(Constant.artistPrefID)

                            // Sync the artists only when the date or the device tag has changed
                            if ((prefsArtistsSyncDate != artists_sync_date || artistsIdTag != prefsArtistsSyncTag)) {
                                // The new date and tag are kept pending and stored only after
                                // the list has been fetched and cached.
                                pendingSyncDate = artists_sync_date
                                pendingSyncTag = artistsIdTag
                                continuation.resume(true)
                            } else {
                                continuation.resume(false)
                            }
                        } else {
                            if (error.toInt() == 1) {
                                ThePlugLog.d("ArtistsFragment", "Error getting sync_date")
                            }
                            continuation.resume(false)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        continuation.resume(false)
                    }
                } else {
                    continuation.resume(false)
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                continuation.resume(false)
            }) {
            override fun getParams(): Map<String, String> =
                hashMapOf("tag" to "getsyncdate", "version" to AppController.appVersion)
        }

        // Cancelling the coroutine, for example when viewModelScope is cleared, also cancels the
        // queued request.
        continuation.invokeOnCancellation { stringRequest.cancel() }
        AppController.appInstance.addToRequestQueue(stringRequest)
    }

    /**
     * Parsing and the prefs writes run on the IO dispatcher. The sync markers are written only
     * after the new list is stored, so a failed parse leaves the old date in place and the next
     * check asks for a fetch again. A null or empty response sets the error flag and keeps the
     * pending values.
     */
    private suspend fun handleArtistsResponse(response: String?) {
        if (!response.isNullOrEmpty()) {
            withContext(Dispatchers.IO) {
                try {
                    val array = JSONArray(response)
                    val newArtists = getArtistResultArray(array)
                    AppController.prefs.removeCachedArtistList()
                    AppController.prefs.storeArtistsList(newArtists)
                    pendingSyncDate?.let { AppController.prefs.putString("artistSyncDate", it) }
                    pendingSyncTag?.let { AppController.prefs.putString(Constant.artistPrefID, it) }
                    pendingSyncDate = null
                    pendingSyncTag = null

                    // Emit the completely formed new list at once
                    _artistsState.value = newArtists
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        _isError.value = true
                    }
                }
            }
        } else {
            _isError.value = true
        }
    }

    /**
     * The keys come from string resources. A missing field falls back to the optInt or optString
     * default instead of throwing, but getJSONObject throws if an element is not an object, and
     * handleArtistsResponse catches that exception.
     */
    fun getArtistResultArray(arrResponse: JSONArray): ArrayList<Artist> {
        val artistList = ArrayList<Artist>()
        for (i in 0 until arrResponse.length()) {
            val obj = arrResponse.getJSONObject(i)
            val artist = Artist()
            artist.artist_id = obj.optInt(AppController.appContext.getString(R.string.artist_id))
            artist.artist_name = obj.optString(AppController.appContext.getString(R.string.artist_name))
            artist.added = obj.optString(AppController.appContext.getString(R.string.added))
            artist.album_artist_id = obj.optInt(AppController.appContext.getString(R.string.album_artist_id))
            artist.album_artist_name = obj.optString(AppController.appContext.getString(R.string.album_artist_name))
            artistList.add(artist)
        }
        return artistList
    }
}
