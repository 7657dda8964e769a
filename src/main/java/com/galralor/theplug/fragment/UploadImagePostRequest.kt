package com.galralor.theplug.fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class UploadImagePostRequest(private val userId: String, private val image: String?, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, "https://app-server.example/api/v2.php", listener, errorListener) {


    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "uploadimage"
        params["user_id"] = userId
        // The constructor accepts a null image, but building the body then throws, so callers must
        // pass one.
        params["image"] = image!!
        return params
    }
}
