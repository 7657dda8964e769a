/*
 * Sends the device model, device id and fcm token to the API under the storetoken tag, together
 * with the running app version, which is read from AppController when Volley builds the body.
 */
package com.galralor.theplug.app

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

internal class RegistrationTokenRequest(
    private val deviceModel: String,
    private val deviceId: String,
    private val fcmToken: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, Constant.API_URL, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["tag"] = "storetoken"
        params["model"] = deviceModel
        params["device_id"] = deviceId
        params["fcm_token"] = fcmToken
        params["version"] = AppController.appVersion
        return params
    }

}
