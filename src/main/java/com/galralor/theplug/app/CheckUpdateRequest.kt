/*
 * Posts the running app version to the API's update check; the version is read from AppController
 * when Volley builds the body, not at construction.
 */
package com.galralor.theplug.app

import java.util.HashMap

internal class CheckUpdateRequest(
    listener: com.android.volley.Response.Listener<String>,
    errorListener: com.android.volley.Response.ErrorListener
) : com.android.volley.toolbox.StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "theplugupdate"
        params["version"] = AppController.appVersion
        return params
    }

}
