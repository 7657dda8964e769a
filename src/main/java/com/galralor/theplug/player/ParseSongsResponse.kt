/*
 * Parses a JSON array response into songs and loads them; a parse failure is printed and leaves
 * state unchanged.
 */
package com.galralor.theplug.player

import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Song
import org.json.JSONArray

internal fun PlayerViewModel.parseSongsResponse(
    response: String?
) {
    var songResultArray: List<Song>
    try {
        // A response that is not a JSON array throws here and skips loadSongs.
        val jsonArray = JSONArray(response)
        songResultArray = Constant.getSongResultArray(jsonArray)
        loadSongs(songResultArray)
    }
    catch (e: Exception) {
        e.printStackTrace()
    }
}
