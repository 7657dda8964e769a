/*
 * Posts one stream count to Constant.API_URL as a Volley form request. getParams builds the body
 * from the item, type and name given to the constructor, plus the signed-in user's email and id
 * from AppController.user.
 */
package com.galralor.theplug.app

import java.util.HashMap

/**
 * userstreamcount: one stream by the signed-in user; typeId "1" for a song, "2" for an album.
 */
internal class UserStreamCountRequest(
    private val itemId: String,
    private val typeId: String,
    private val name: String,
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = Constant.USER_STREAM_COUNT
        // These are read when Volley asks for the body, not when the request is built, so they
        // reflect the user at send time.
        params["email"] = AppController.user.email
        params["user_id"] = AppController.user.uniqueId
        params["item_id"] = itemId
        params["type_id"] = typeId
        params["name"] = name
        return params
    }

}
