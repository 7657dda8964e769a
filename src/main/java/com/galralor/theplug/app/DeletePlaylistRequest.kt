/*
 * Posts a request to delete a whole playlist for the current user; the user id is read from
 * AppController.user when Volley builds the body, so that user must be set by the time the request
 * runs.
 */
package com.galralor.theplug.app

import java.util.HashMap

internal class DeletePlaylistRequest(
    private val playlistId: Int,
    private val playlistTypeId: Int,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "deleteplaylist"
        params["user_id"] = AppController.user.uniqueId
        params["playlist_id"] = playlistId.toString()
        params["playlist_type_id"] = playlistTypeId.toString()
        return params
    }
}
