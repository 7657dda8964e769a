/*
 * Reports one stream to Constant.API_URL as a Volley POST whose form body comes from getParams.
 * The reply text and any error go to the given listeners.
 */
package com.galralor.theplug.app

import java.util.HashMap

/**
 * streamcount: one stream of a song or an album (typeName "Song" or "Album").
 */
internal class StreamCountRequest(
    private val name: String,
    private val albumId: String,
    private val songId: String,
    private val typeName: String,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    /**
     * Volley form-encodes this map into the POST body, URL-encoding each key and value.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = Constant.STREAM_COUNT
        params["version"] = AppController.appVersion
        params["name"] = name
        params["album_id"] = albumId
        params["song_id"] = songId
        params["type_name"] = typeName
        return params
    }

}
