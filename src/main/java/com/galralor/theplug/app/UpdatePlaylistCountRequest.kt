/*
 * Posts a playlist's new song total and image to the API.
 */
package com.galralor.theplug.app

import java.util.HashMap

internal class UpdatePlaylistCountRequest(
    private val playlistID: Int,
    private val songListTotal: Int,
    private val playlistImage: String?,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "updateplaylistcount"
        params["playlist_id"] = playlistID.toString()
        params["song_list_total"] = songListTotal.toString()
        // A null playlistImage throws NullPointerException when Volley builds the body, so callers
        // must pass a value even though the type allows null.
        params["playlist_image"] = playlistImage!!
        return params
    }
}
