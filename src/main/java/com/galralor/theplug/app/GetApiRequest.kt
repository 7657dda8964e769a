/*
 * Posts a bare getapi request carrying only the tag; a new mutable map is built each time Volley
 * asks for params.
 */
package com.galralor.theplug.app

internal class GetApiRequest(
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = mutableMapOf<String, String>()
        params["tag"] = "getapi"
        return params
    }

}
