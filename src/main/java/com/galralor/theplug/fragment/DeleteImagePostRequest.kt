/*
 * Builds a Volley POST to the shared API address that asks the server, through the "deleteimage"
 * tag, to remove one user's image.
 */
package com.galralor.theplug.fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.Constant

internal class DeleteImagePostRequest(private val userId: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, Constant.API_URL, listener, errorListener) {


    /**
     * Volley calls this when it builds the form body, so the id passed to the constructor is what
     * gets sent.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "deleteimage"
        params["user_id"] = userId
        return params
    }
}
