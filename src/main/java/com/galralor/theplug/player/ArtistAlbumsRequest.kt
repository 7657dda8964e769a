/*
 * Volley POST request to the shared API URL that asks for one artist's albums and passes the
 * response body to the listener as a string.
 */
package com.galralor.theplug.player

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.Constant

// Subclass for the Artist Albums Request
class ArtistAlbumsRequest(
    private val artistId: Int,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    Request.Method.POST,
    Constant.API_URL,
    listener,
    errorListener
) {
    /**
     * Volley sends these pairs as the form-encoded POST body.
     */
    override fun getParams(): Map<String, String> {
        val params = hashMapOf<String, String>()
        params["tag"] = "getartistalbums"
        params["artist_id"] = artistId.toString()
        return params
    }
}
