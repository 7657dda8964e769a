/*
 * Connects the app to its backend API. Two calls pass results from RemoteDataSource straight
 * through to the caller's callback. Two suspend functions POST form data to Constant.API_URL and
 * return the raw response body, or null if the request fails. fetchRemoteResponse runs a Volley
 * request inside a cancellable coroutine, and fetchResponseString does a blocking
 * HttpURLConnection call on the IO dispatcher.
 */
package com.galralor.theplug.repository

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.RemoteDataSource
import com.galralor.theplug.utility.ThePlugLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AppRepository(private val remote: RemoteDataSource) {

    private val appRepoTAG = "AppRepository:"

    /**
     * The Boolean from remote reaches the caller unchanged; nothing here adds logic around it.
     */
    fun updateValue(key: String, result: (Boolean) -> Unit) =
        remote.updateValue(key = key) { given -> result(given) }

    fun countDownload(
        name: String,
        filename: String,
        albumId: String,
        songId: Int,
        typeName: String,
        result: (Boolean, String) -> Unit
    ) = remote.countDownload(name, filename, albumId, songId, typeName) { given0, given1 ->
        result(given0, given1)
    }

    /**
     * Suspends until Volley calls back, then resumes with the body on success or null on any
     * error. The id is sent only for the album and playlist keys.
     */
    suspend fun fetchRemoteResponse(key: String, id: Int): String? =
        suspendCancellableCoroutine { cont ->
            val request = object : StringRequest(
                Request.Method.POST, Constant.API_URL,
                Response.Listener { response ->
                    ThePlugLog.i(appRepoTAG, "RESPONSE: " + response)
                    // The isActive guard skips resuming a continuation that has already been
                    // cancelled.
                    if (cont.isActive) cont.resume(response)
                },
                Response.ErrorListener { error ->
                    if (cont.isActive) cont.resume(null)
                    ThePlugLog.e(appRepoTAG, "ERROR: " + error.message)
                }) {

                override fun getParams(): MutableMap<String, String> {
                    // Any unknown key falls through to the same fields as getalbumsongsfav; key
                    // "x" with id 7 sends tag=getalbumsongsfav and album_id=7. The user id is read
                    // from AppController when Volley builds the request.
                    return when (key) {
                        "getartists" -> hashMapOf("tag" to "getartists")

                        "getplaylists" -> hashMapOf(
                            "tag" to "getplaylists",
                            "user_id" to AppController.user.uniqueId
                        )
                        "getallplaylistuser" -> hashMapOf(
                            "tag" to "getallplaylistuser",
                            "user_id" to AppController.user.uniqueId
                        )
                        "getalbums" -> hashMapOf("tag" to "getalbums")
                        "getalbumsongsfav" -> hashMapOf(
                            "tag" to "getalbumsongsfav",
                            "album_id" to id.toString()
                        )
                        "getsongsplaylist" -> hashMapOf(
                            "tag" to "getsongsplaylist",
                            "user_id" to AppController.user.uniqueId,
                            "playlist_id" to id.toString()
                        )
                        else -> hashMapOf("tag" to "getalbumsongsfav", "album_id" to id.toString())
                    }
                }
            }

            // Cancelling the coroutine cancels the Volley request, so a late response is not
            // delivered.
            cont.invokeOnCancellation {
                request.cancel()
            }

            AppController.appInstance.addToRequestQueue(request)
        }

    //-------------------java.net.URL can also be used with coroutines.--------------------//
    suspend fun fetchResponseString(key: String): String? {
        // The connection blocks while writing and reading, so it runs on Dispatchers.IO rather
        // than the caller's thread.
        return withContext(Dispatchers.IO) {
            try {

                val url = URL(Constant.API_URL)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                }

                // The key goes out as the tag exactly as given, along with the app version; no id
                // or user is sent.
                val postData = hashMapOf("tag" to key, "version" to AppController.appVersion)
                // Builds an x-www-form-urlencoded body, so a value such as "a b" is sent as a+b;
                // HashMap gives no fixed field order.
                val postDataString = postData.entries.joinToString("&") { (k, v) ->
                    "${java.net.URLEncoder.encode(k, "UTF-8")}=${
                        java.net.URLEncoder.encode(
                            v,
                            "UTF-8"
                        )
                    }"
                }

                // Closing the writer flushes the body before the response is read.
                OutputStreamWriter(conn.outputStream, "UTF-8").use {
                    it.write(postDataString)
                }


                // For HTTP error statuses, reading inputStream throws, so those responses end in
                // the catch and return null.
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use {
                    it.readText()
                }

            } catch (e: Exception) {
                ThePlugLog.e(appRepoTAG, "Network error: ${e.message}")
                null
            }
        }
    }


}
