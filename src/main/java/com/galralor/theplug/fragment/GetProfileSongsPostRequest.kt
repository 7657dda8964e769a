/*
 * Builds a Volley POST to the shared API address carrying the "getallplaylistuser" tag, with the
 * user id read from AppController.
 */
package com.galralor.theplug.fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant

// Post request.  This call is used to get all playlists of the user
internal class GetProfileSongsPostRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "getallplaylistuser"
        // The id is read when Volley builds the body, not when the request is made, so USER_ID
        // must be set by then or this throws.
        params["user_id"] = AppController.USER_ID!!
        return params
    }

}
