package com.galralor.theplug.activity

import androidx.compose.runtime.MutableState
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import org.json.JSONObject

/**
 * Fetch the banner ticker text from the backend and store it in the banner ticker state.
 */
private suspend fun MainActivity.fetchBannerText(bannerText: MutableState<String>) {
    // This call sits outside the try, so failures here reach the caller instead of being logged.
    val response = AppController.appRepository.fetchResponseString("notification_banner")

    try {
        val jsonObject = JSONObject(response.toString())
        // Any other success value, a parse error or a missing notification object leaves
        // bannerText unchanged.
        if (jsonObject.optString("success") == "1") {
            val notificationObj = jsonObject.getJSONObject(getString(R.string.notification))
            // A missing banner key blanks the ticker.
            bannerText.value = notificationObj.optString(
                getString(R.string.notification_banner),
                ""
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
