/*
 * Keeps the user's playlists in a StateFlow, filled from a local preferences cache and refreshed
 * from the server. checkPlaylistUpdate posts a request for the server's last update stamp. When
 * that stamp differs from the one stored under syncDatePref, or the stored device key differs, it
 * clears the list and runs fetchRemotePlaylists. fetchRemotePlaylists parses the JSON array,
 * replaces the cache and reloads it. isLoading and isRefreshing report progress to the UI.
 * fetchSucceeded is shared between the fetch and the update check, so that the new stamp and
 * device key are saved only after a good fetch.
 */
package com.galralor.theplug.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.utility.ThePlugLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PlaylistsViewModel : ViewModel() {
    val pvmTAG = "PlaylistsViewModel"
    // Internal state
    private val _playlistsState = MutableStateFlow<List<Playlist>>(emptyList())
    val playlistsState: StateFlow<List<Playlist>> = _playlistsState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Reset at the start of each fetch and set true only once a response has been parsed and
     * stored; checkPlaylistUpdate reads it after the suspend call returns.
     */
    private var fetchSucceeded = false

    /**
     * Preference key for the last server update stamp; checkPlaylistUpdate reads it, and
     * forceFullRefresh and a successful update check write it, so callers set it before using
     * those methods.
     */
    var syncDatePref: String = ""

    /**
     * Whether the playlists are being refreshed from the server
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * Shows the cached list at once, then starts a network check that may clear and replace it.
     */
    fun reloadFromLocalCache() {
        _playlistsState.value = AppController.prefs.getLoadPlaylist()
        checkPlaylistUpdate()
    }
    /**
     * Force full refresh - ignores cache
     */
    fun forceFullRefresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // Storing "0" as the stamp makes the next update check see a mismatch with any other
            // server value, so the fetch is not skipped later.
            AppController.prefs.putString(syncDatePref, "0")
            _playlistsState.value = emptyList()
            fetchRemotePlaylists()
        }
    }

    suspend fun fetchRemotePlaylists() {
        fetchSucceeded = false
        if (!AppController.userRepository.isLoggedIn()) {
            _isRefreshing.value = false
            return
        }

        // The full loading indicator is shown only when nothing is on screen; with a list already
        // shown, only isRefreshing turns on.
        _isLoading.value = _playlistsState.value.isEmpty()
        _isRefreshing.value = true
        val tag = "getplaylists"
        try {
            val result = AppController.appRepository.fetchRemoteResponse(tag, 0)
            handlePlaylistsResponse(result)
        } catch (e: Exception) {
            e.printStackTrace()
            _isRefreshing.value = false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Runs on the IO dispatcher. A malformed response throws JSONException, which is caught here,
     * leaving the cache untouched and fetchSucceeded false. Other exceptions reach the catch in
     * fetchRemotePlaylists.
     */
    private suspend fun handlePlaylistsResponse(response: String?) = withContext(Dispatchers.IO) {
        try {
            val resultArray = JSONArray(response)
            val playlists: ArrayList<Playlist> = Constant.getPlaylistResultArray(resultArray)
            // The old cache is removed before the new list is written, so the stored list matches
            // this response only.
            AppController.prefs.removeCachedPlaylist()
            AppController.prefs.storePlaylist(playlists)
            fetchSucceeded = true

            // Update the UI
            _playlistsState.value = playlists
            _isRefreshing.value = false
            // Reads back what was just stored and starts another checkPlaylistUpdate request.
            reloadFromLocalCache()
        } catch (e: JSONException) {
            e.printStackTrace()
            _isRefreshing.value = false
        }
    }

    /**
     * Drops every playlist whose id matches and writes the remaining list back to the cache; if
     * nothing matches, the cache is rewritten unchanged.
     */
    fun removePlaylistFromState(playlist: Playlist) {
        val currentList = _playlistsState.value.filter { it.id != playlist.id }
        _playlistsState.value = currentList.toMutableList()
        AppController.prefs.storePlaylist(ArrayList(_playlistsState.value))
    }
    fun checkPlaylistUpdate() {
        val jsonObjReq: StringRequest = object : StringRequest(
            Method.POST,
            Constant.API_URL, Response.Listener { response: String? ->
                if (!response.isNullOrEmpty()) {
                    try {
                        val resObj = JSONObject(response)
                        // A missing or non-numeric field becomes 0: "1" gives 1, "yes" gives 0, so
                        // only an exact "1" counts as success.
                        val success = resObj.optString("success", "0").toIntOrNull() ?: 0
                        val hasError = resObj.optString("error", "0").toIntOrNull() ?: 0
                        if (success == 1) {
                            val albumObj = resObj.getJSONObject(AppController.appContext.getString(R.string.playlist))
                            val updatedAt: String = albumObj.optString(AppController.appContext.getString(R.string.updated_at),"null")
                            ThePlugLog.i(pvmTAG,"checkPlaylistUpdate: UPDATED-AT VALUE: $updatedAt")
                            // A literal "null" stamp, or a missing field, clears the list without
                            // fetching and without storing any stamp.
                            if(updatedAt == "null") {
                                _playlistsState.value = mutableListOf()
                                return@Listener
                            }
                            // The stored device key is compared as well, so a different device or
                            // an empty preference forces a fetch even when the stamp matches.
                            val deviceID = pvmTAG + AppController.getDeviceID
                            val newDeviceID = AppController.prefs
                                .getString(Constant.playlistPrefID)
                            val prevUpdatedAt: String? = AppController.prefs
                                .getString(syncDatePref)
                            ThePlugLog.i(pvmTAG, "checkPlaylistUpdate: PREVIOUS-UPDATED-AT VALUE: $prevUpdatedAt")

                            // If the update date and the device ID are unchanged, nothing is done;
                            // otherwise the playlists are reloaded from the server
                            if (updatedAt != prevUpdatedAt || deviceID != newDeviceID) {
                                // A coroutine is needed because fetchRemotePlaylists suspends; the
                                // stamp check after it runs only once the fetch has finished.
                                viewModelScope.launch {
                                    _playlistsState.value = mutableListOf()
                                    _isRefreshing.value = true
                                    fetchRemotePlaylists()
                                    // Stored only after fetchRemotePlaylists succeeded.
                                    if (fetchSucceeded) {
                                        AppController.prefs.putString(syncDatePref, updatedAt)
                                        AppController.prefs.putString(Constant.playlistPrefID, deviceID)
                                    }
                                }
                            }
                        } else if(hasError == 1) ThePlugLog.d(pvmTAG, "checkPlaylistUpdate: Error getting sync_date")
                    } catch (e: JSONException) {
                        ThePlugLog.e(pvmTAG, "JSONException parsing playlist update: ${e.message}")
                    }
                }
            }, Response.ErrorListener { e ->
                ThePlugLog.e(pvmTAG, "checkPlaylistUpdate Error: ${e.message}")
            }) {

            // Form fields sent with the POST: the fixed request tag and the current user's unique
            // id.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["tag"] = "getlastupdatedplaylist"
                params["user_id"] = AppController.user.uniqueId
                return params
            }
        }
        // Adding request to request queue
        AppController.appInstance.addToRequestQueue(jsonObjReq)
    }

}
