/*
 * Turns any Volley failure of the add-to-playlist call into a NETWORK_OR_PARSING_FAILURE result,
 * logging the error and resuming the waiting coroutine so it does not stay suspended.
 */
package com.galralor.theplug.app

import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.galralor.theplug.player.PlaylistResult
import com.galralor.theplug.utility.ThePlugLog
import kotlin.coroutines.resume

internal class AddToPlaylistErrorListener(private val continuation: kotlinx.coroutines.CancellableContinuation<PlaylistResult>) : com.android.volley.Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        ThePlugLog.e(VolleyLog.TAG, "addToPlaylist Network Exception: $error")
        continuation.resume(PlaylistResult.NETWORK_OR_PARSING_FAILURE)
    }
}
