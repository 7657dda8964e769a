/*
 * Sends a Volley POST to Constant.API_URL whose form body asks, through the getlastupdatedplaylist
 * tag, for the user's latest playlist change, and hands the raw string reply to the given
 * listeners.
 */
package com.galralor.theplug.fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant

class CheckPlaylistUpdateRequest(
    listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener?
) : StringRequest(
    Request.Method.POST,
    Constant.API_URL,
    listener,
    errorListener
) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            HashMap()
        params["tag"] = "getlastupdatedplaylist"
        // AppController.USER_ID must already be set, because a null value throws here when Volley
        // builds the POST body.
        params["user_id"] = AppController.USER_ID!!
        return params
    }
}
