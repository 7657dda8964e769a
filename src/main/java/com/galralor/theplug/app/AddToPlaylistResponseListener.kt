/*
 * Maps the server's JSON reply to an add-to-playlist request onto a PlaylistResult and resumes the
 * suspended caller once per response, whichever branch runs. A null or empty body, unparsable JSON
 * and unrecognised codes all collapse into NETWORK_OR_PARSING_FAILURE.
 */
package com.galralor.theplug.app

import com.android.volley.VolleyLog
import com.galralor.theplug.player.PlaylistResult
import com.galralor.theplug.utility.ThePlugLog
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

internal class AddToPlaylistResponseListener(
    private val continuation: kotlinx.coroutines.CancellableContinuation<PlaylistResult>,
    private val userId: String,
    private val id: Int,
    private val playlistId: Int
) : com.android.volley.Response.Listener<String> {

    override fun onResponse(response: String?) {
        ThePlugLog.i(VolleyLog.TAG, "addToPlaylist RESPONSE: $response")

        if (!response.isNullOrEmpty()) {
            try {
                // The playlist refresh is triggered before parsing, so it also fires when the body
                // then fails to parse or reports an error code.
                AppController.triggerPlaylistRefresh()
                val jObj = JSONObject(response)
                val success = jObj.optInt("success")
                val error = jObj.optInt("error")

                ThePlugLog.i(VolleyLog.TAG, "addToPlaylist PARAMS: UserID: $userId ID: $id PlaylistID: $playlistId")
                ThePlugLog.i(VolleyLog.TAG, "addToPlaylist SUCCESS: $success, ERROR: $error")

                // success is checked before error, and optInt yields 0 for missing keys:
                // {"success":1,"error":1} gives SUCCESS, {"error":2} gives ERROR_ADDING, and {}
                // falls through to NETWORK_OR_PARSING_FAILURE.
                val result = when {
                    success == 1 -> PlaylistResult.SUCCESS
                    error == 1 -> PlaylistResult.ALREADY_EXISTS
                    error == 2 -> PlaylistResult.ERROR_ADDING
                    else -> PlaylistResult.NETWORK_OR_PARSING_FAILURE
                }
                continuation.resume(result)
            } catch (e: JSONException) {
                ThePlugLog.e(VolleyLog.TAG, "addToPlaylist: JSON Parsing exception handled: $e")
                continuation.resume(PlaylistResult.NETWORK_OR_PARSING_FAILURE)
            }
        } else {
            continuation.resume(PlaylistResult.NETWORK_OR_PARSING_FAILURE)
        }
    }
}
