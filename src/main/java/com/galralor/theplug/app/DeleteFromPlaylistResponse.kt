/*
 * Interprets the reply to a single-item delete: when the JSON has success equal to 1 it refreshes
 * the playlists, shows a toast built from the item name, the removed_from_space string and the
 * playlist name, and reports true. An empty body, unparsable JSON or any other success value
 * reports false with no toast.
 */
package com.galralor.theplug.app

import com.galralor.theplug.R
import com.galralor.theplug.utility.ThePlugLog
import org.json.JSONException
import org.json.JSONObject

internal fun handleDeleteFromPlaylistResponse(
    response: String?,
    result: (Boolean) -> Unit,
    name: String,
    playlistName: String
) {
    if (!response.isNullOrEmpty()) {
        try {
            val jObj = JSONObject(response)
            val success = jObj.optInt("success")
            jObj.optInt("error")
            if (success == 1) {
                ThePlugLog.e(AppController.appTAG, "deleteFromPlaylist SUCCESS: $success")
                AppController.triggerPlaylistRefresh()
                AppController.showToastShort(
                    "$name ${AppController.appContext.getString(R.string.removed_from_space)} $playlistName"
                )
                result(true)
            } else {
                result(false)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            result(false)
        }
    } else {
        result(false)
    }
}
