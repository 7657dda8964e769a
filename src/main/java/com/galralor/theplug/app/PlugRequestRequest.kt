/*
 * Posts a free-text request from the user under the rqt tag, with the current user's id, username
 * and email read from AppController.user when Volley builds the body.
 */
package com.galralor.theplug.app

import java.util.HashMap

internal class PlugRequestRequest(
    private val request: String,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "rqt"
        params["user_id"] = AppController.user.uniqueId
        params["username"] = AppController.user.username
        params["email"] = AppController.user.email
        params["request"] = request
        return params
    }

}
