/*
 * Parses the playlist fetch reply with Constant.parsePlaylistsResultToList and resumes the waiting
 * coroutine with the list. A null or empty body, or any exception thrown while parsing, resumes it
 * with an empty list instead, so each response resumes the caller once.
 */
package com.galralor.theplug.app

import com.galralor.theplug.model.Playlist
import com.galralor.theplug.utility.ThePlugLog
import kotlin.coroutines.resume

internal class FetchPlaylistsResponseListener(private val continuation: kotlinx.coroutines.CancellableContinuation<List<Playlist>>) : com.android.volley.Response.Listener<String> {
    override fun onResponse(response: String?) {
        ThePlugLog.i(com.android.volley.VolleyLog.TAG, "getPlaylists RESPONSE: $response")
        if (!response.isNullOrEmpty()) {
            try {
                val playlists = Constant.parsePlaylistsResultToList(response)
                continuation.resume(playlists)
            } catch (e: Exception) {
                ThePlugLog.e(com.android.volley.VolleyLog.TAG, "Parsing failed: $e")
                continuation.resume(emptyList())
            }
        } else {
            continuation.resume(emptyList())
        }
    }
}
