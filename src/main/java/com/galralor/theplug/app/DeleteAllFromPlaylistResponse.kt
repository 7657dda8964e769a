/*
 * Interprets the delete-all reply: only a JSON body whose success is 1 refreshes the playlists,
 * shows a toast naming the playlist and reports true. An empty body, a parse failure or any other
 * success value reports false with no toast.
 */
package com.galralor.theplug.app

import com.galralor.theplug.utility.ThePlugLog
import org.json.JSONException
import org.json.JSONObject

internal fun handleDeleteAllFromPlaylistResponse(
    response: String?,
    result: (Boolean) -> Unit,
    playlistName: String
) {
    if (!response.isNullOrEmpty()) {
        try {
            val jObj = JSONObject(response)
            val success = jObj.optInt("success")
            jObj.optInt("error")
            if (success == 1) {
                ThePlugLog.e(AppController.appTAG, "deleteAllFromPlaylist SUCCESS: $success")
                AppController.triggerPlaylistRefresh()
                AppController.showToastShort("$playlistName cleared successfully")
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
