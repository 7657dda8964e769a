/*
 * Posts a request removing all favourites of the current user, whose unique id is read from
 * AppController.user when Volley builds the body.
 */
package com.galralor.theplug.app

import java.util.HashMap

internal class DeleteUserFavoritesRequest(
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "deleteALLfav"
        params["user_id"] = AppController.user.uniqueId
        return params
    }
}
