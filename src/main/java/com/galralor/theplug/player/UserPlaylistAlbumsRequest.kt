/*
 * Volley POST request to the shared API URL for the albums in one of the current user's playlists,
 * returning the raw response string.
 */
package com.galralor.theplug.player

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant

// Subclass for the User Playlist Albums Request
class UserPlaylistAlbumsRequest(
    private val playlistId: Int,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    Request.Method.POST,
    Constant.API_URL,
    listener,
    errorListener
) {
    override fun getParams(): Map<String, String> {
        val params = hashMapOf<String, String>()
        params["tag"] = "getuserplaylistalbums"
        // The user id is read when Volley builds the body, not when the request is constructed.
        params["user_id"] = AppController.user.uniqueId
        params["playlist_id"] = playlistId.toString()
        return params
    }
}
