/*
 * Builds the form-encoded POST that asks the API to add one item to a playlist; Volley calls
 * getParams when it builds the body, so the values sent are the ones fixed at construction.
 */
package com.galralor.theplug.app

internal class AddToPlaylistRequest(
    private val userId: String,
    private val id: Int,
    private val playlistId: Int,
    private val playlistTypeId: Int,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    /**
     * The Int fields go as decimal strings, and user_id is sent as given, untrimmed.
     */
    override fun getParams(): Map<String, String> {
        return hashMapOf(
            "tag" to "addtoplaylist",
            "user_id" to userId,
            "id" to id.toString(),
            "playlist_id" to playlistId.toString(),
            "playlist_type_id" to playlistTypeId.toString()
        )
    }
}
