/*
 * Posts a request for one user's playlists of a single type; both the user id and the type id are
 * sent as strings, exactly as passed.
 */
package com.galralor.theplug.app

internal class FetchPlaylistsRequest(
    private val userId: String,
    private val playlistTypeId: String,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return mapOf(
            "tag" to "getplayliststypeid",
            "user_id" to userId,
            "playlist_type_id" to playlistTypeId
        )
    }
}
