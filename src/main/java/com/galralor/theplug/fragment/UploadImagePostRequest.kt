/*
 * Builds a Volley POST to the shared API address that sends a user's image to the server under the
 * "uploadimage" tag.
 */
package com.galralor.theplug.fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.Constant

internal class UploadImagePostRequest(private val userId: String, private val image: String?, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, Constant.API_URL, listener, errorListener) {


    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "uploadimage"
        params["user_id"] = userId
        // A null image throws here, when Volley builds the body, rather than when the request is
        // made.
        params["image"] = image!!
        return params
    }
}
