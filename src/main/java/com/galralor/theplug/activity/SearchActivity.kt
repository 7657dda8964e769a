/*
 * Shows a Compose search screen that posts a song search to the backend and publishes the results
 * through shared flows. On creation it reads the "query" extra and starts the search if the query
 * is not blank. The callbacks given to SearchScreenContent either close the activity or start a
 * new search. Results and the loading flag live in companion-object StateFlows, so every instance
 * shares them for the life of the process. The mini player and the bottom sheet share one
 * PlayerViewModel scoped to this activity.
 */
package com.galralor.theplug.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException

class SearchActivity : ComponentActivity() {

    private val playerViewModel: PlayerViewModel by viewModels()

    companion object {
        private const val SEARCH_ACT_TAG = "SearchActivity:"

        // Public and mutable, so any code can replace the result list, while songsSearchState is a
        // read-only view of the same flow.
        val searchState = MutableStateFlow<List<Song>>(emptyList())
        val songsSearchState: StateFlow<List<Song>> = searchState.asStateFlow()
        private val _isLoading = MutableStateFlow(false)
        val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val query = intent.getStringExtra("query") ?: ""

        // Because the flow is process-wide, a missing or blank extra clears any results left from
        // an earlier search.
        if(query.isNotBlank()) searchSongNetworkCall(query)
        else searchState.value = emptyList()

        setContent {
            ThePlugTheme(darkTheme = true, dynamicColor = false) {
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF121212)).navigationBarsPadding(),
                    contentAlignment = Alignment.TopStart) {

                    SearchScreenContent(playerViewModel, query, {
                        finish()
                    }, { q ->
                        searchSongNetworkCall(q)
                    })

                    Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                        // Tapping the mini player opens the full player sheet through the shared
                        // view model.
                        MiniPlayer(playerViewModel){
                            playerViewModel.setSheetOpen(true)
                        }
                    }
                    MusicPlayerBottomSheet(
                        model = playerViewModel
                    )
                }
            }
        }
    }

    private fun searchSongNetworkCall(query: String) {
        // Repeats the blank check so that searches started from the screen callback also skip
        // blank queries.
        if(query.isBlank()) return
        // Both listeners reset this flag, so the loading state ends whether the request succeeds
        // or fails.
        _isLoading.value = true
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Constant.API_URL,
            Response.Listener { response: String? ->
                ThePlugLog.i(SEARCH_ACT_TAG, "searchSong RESPONSE: $response")
                _isLoading.value = false
                // A null or empty body counts as no results: the list is cleared and a toast is
                // shown.
                if (response == null || response.isEmpty()) {
                    searchState.value = emptyList()
                    AppController.showToastShort(getString(R.string.no_song_found))
                    return@Listener
                }
                //If response comes to this point it mean we have few records
                try {
                    val tempList = mutableListOf<Song>()
                    val jsonArray = JSONArray(response)
                    // If any element is not a JSON object, a JSONException is thrown and the whole
                    // list is dropped.
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        tempList.add(Constant.getSongResultObject(obj))
                    }
                    // The list is published only after every item has parsed, so observers never
                    // see partial results.
                    searchState.value = tempList
                } catch (e: JSONException) {
                    e.printStackTrace()
                    searchState.value = emptyList()
                    if(AppController.isNetworkConnected()){
                        AppController.showToastShort(AppController.appContext.getString(R.string.no_data))
                    }

                }
            },
            Response.ErrorListener { error: VolleyError ->
                error.printStackTrace()
                // On a network error the previous results stay in place and only the loading flag
                // is cleared.
                _isLoading.value = false
                ThePlugLog.e(SEARCH_ACT_TAG, "searchSong: Error searching song")
            }) {

            // Volley sends these fields form-encoded as the POST body.
            override fun getParams(): MutableMap<String, String> {
                val map = mutableMapOf<String, String>()
                map["tag"] = "searchsong"
                map["keyword"] = query
                return map
            }
        }
        // Requests run asynchronously, so if searches overlap, the response that arrives last sets
        // searchState.
        AppController.appInstance.addToRequestQueue(stringRequest)
    }
}
