/*
 * Clears every item from one playlist by posting a form-encoded request over a raw
 * HttpURLConnection, then hands the body, or null, to handleDeleteAllFromPlaylistResponse on the
 * main thread. Any exception while connecting, writing or reading is logged and becomes a null
 * response, so the callback still runs and gets false. The blocking network steps run on whatever
 * dispatcher the caller uses; only the response handling switches to Main.
 */
package com.galralor.theplug.app

import com.galralor.theplug.utility.ThePlugLog
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAllFromPlaylist(
    userId: String,
    playlistId: Int,
    playlistTypeId: Int,
    result: (Boolean) -> Unit,
    playlistName: String
) {
    val response = try {
        val url = URL(Constant.API_URL)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        val params = HashMap<String, String>()
        params["tag"] = "deleteallfromplaylist"
        params["user_id"] = userId.trim()
        params["playlist_id"] = playlistId.toString()
        params["playlist_type_id"] = playlistTypeId.toString()

        ThePlugLog.e(AppController.appTAG, "deleteAllFromPlaylist PARAMS: $params")

        // Each key and value is URL-encoded as UTF-8 and pairs are joined with &, so a user id
        // such as "a b" is sent as a+b.
        val sb = StringBuilder()
        for ((key, value) in params) {
            if (sb.isNotEmpty()) sb.append("&")
            sb.append(URLEncoder.encode(key, "UTF-8"))
            sb.append("=")
            sb.append(URLEncoder.encode(value, "UTF-8"))
        }

        val writer = BufferedWriter(OutputStreamWriter(conn.outputStream, "UTF-8"))
        writer.write(sb.toString())
        writer.flush()
        writer.close()

        // Reading inputStream throws for HTTP error statuses, which the catch turns into a null
        // response; line breaks are dropped as the body is joined.
        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val responseStr = StringBuilder()
        var line = reader.readLine()
        while (line != null) {
            responseStr.append(line)
            line = reader.readLine()
        }
        reader.close()

        responseStr.toString()
    } catch (e: Exception) {
        ThePlugLog.e(AppController.appTAG, "deleteAllFromPlaylist error: ${e.message}")
        null
    }

    withContext(Dispatchers.Main) {
        handleDeleteAllFromPlaylistResponse(response, result, playlistName)
    }
}
