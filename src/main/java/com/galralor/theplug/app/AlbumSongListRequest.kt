/*
 * Builds a POST asking the API for an album's song list, identified by the album id string passed
 * in; replies go to the supplied Volley listeners.
 */
package com.galralor.theplug.app

import kotlin.collections.mapOf

internal class AlbumSongListRequest(
    private val albumId: String,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return mapOf(
            "tag" to "getalbumsongsfav",
            "album_id" to albumId
        )
    }
}
