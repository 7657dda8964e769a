/*
 * Resumes the waiting coroutine with an empty list on any Volley error, so callers cannot tell a
 * failed fetch from a user with no playlists.
 */
package com.galralor.theplug.app

import com.android.volley.VolleyError
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.utility.ThePlugLog
import kotlin.coroutines.resume

internal class FetchPlaylistsErrorListener(private val continuation: kotlinx.coroutines.CancellableContinuation<List<Playlist>>) : com.android.volley.Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        ThePlugLog.e("PlaylistRepo", "Error getting playlists network payload: $error")
        continuation.resume(emptyList())
    }
}
