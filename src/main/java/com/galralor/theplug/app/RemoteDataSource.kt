/*
 * Sends account, image, usage and download-count requests as form POSTs to one endpoint through a
 * shared Volley RequestQueue. Each public method builds an anonymous StringRequest whose getParams
 * picks a "tag" and its fields, often chosen by a key argument, then queues it and returns at
 * once. Volley calls getParams later, when it builds the body, so values read from AppController
 * inside it are read at send time. Replies are parsed as JSON: login and register hand the whole
 * JSONObject to the caller, and the other methods reduce it to a success flag, sometimes with a
 * message.
 */
package com.galralor.theplug.app

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.repository.UserRepository
import com.galralor.theplug.utility.ThePlugLog
import org.json.JSONObject

class RemoteDataSource(
    private val requestQueue: RequestQueue
) {

    /**
     * Log tag for ThePlugLog calls in this class; it holds the simple class name,
     * "RemoteDataSource".
     */
    val rdsTAG: String = RemoteDataSource::class.java.simpleName

    /**
     * Sealed result type: a `when` over it must handle both Success, which carries a user, and
     * Error, which carries a message.
     */
    sealed class UserResult {
        data class Success(val user: UserRepository.User) : UserResult()
        data class Error(val message: String) : UserResult()
    }

    fun loginUserRemoteSource(
        key: String,
        email: String,
        password: String?,
        newPassword: String?,
        onSuccess: (JSONObject) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The username is read once, when this method is called rather than when Volley sends the
        // request; only the "chgpass" body uses it.
        val userName = AppController.userRepository.usernameFlow.value

        // The JSON parse and the onSuccess call share one try block, so an exception thrown inside
        // onSuccess also reaches onError.
        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                try {
                    // A body that is not a JSON object, such as plain "OK", throws JSONException
                    // here and is reported through onError.
                    val json = JSONObject(response)
                    onSuccess(json)
                } catch (e: Exception) {
                    onError(e)
                }
            },
            { error -> onError(error) }
        ) {

            // Volley calls getParams when it builds the request body, not here. Keys other than
            // the three named ones fall through to a normal login, and a null password or new
            // password is sent as an empty string.
            override fun getParams(): Map<String, String?> =
                when (key) {
                    // -------------------------
                    // NEW LOGIN
                    // -------------------------
                    "newlogin" -> hashMapOf(
                        "tag" to "newlogin",
                        "email" to email
                    )

                    // -------------------------
                    // CHANGE PASSWORD
                    // -------------------------
                    "chgpass" -> hashMapOf(
                        "tag" to "chgpass",
                        "newpas" to (newPassword ?: ""),
                        "email" to email,
                        "username" to userName
                    )

                    // -------------------------
                    // FORGOT PASSWORD
                    // -------------------------
                    "forpass" -> hashMapOf(
                        "tag" to "forpass",
                        "email" to email
                    )

                    // -------------------------
                    // NORMAL LOGIN
                    // -------------------------
                    else -> hashMapOf(
                        "tag" to "login",
                        "email" to email,
                        "password" to (password ?: "")
                    )
                }
        }

        // Queuing is what sends the request: nothing goes out before this line, and the callbacks
        // run later.
        requestQueue.add(request)
    }

    /**
     * Always sends the "register" tag. The app version is read from AppController when the body is
     * built.
     */
    fun registerUserRemoteSource(
        username: String,
        eMail: String,
        password: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                try {
                    val json = JSONObject(response)
                    onSuccess(json)
                } catch (e: Exception) {
                    onError(e)
                }
            },
            { error ->
                onError(error)
            }
        ) {

            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "tag" to "register",
                    "username" to username,
                    "email" to eMail,
                    "password" to password,
                    "version" to AppController.appVersion
                )
            }
        }

        // Attach request to RequestQueue
        requestQueue.add(request)
    }

    /**
     * Reports true only when the reply's "success" field converts to the integer 1; every parse or
     * network failure reports false.
     */
    fun updateUserValue(
        key: String,
        field: String,
        value: String,
        result: (Boolean) -> Unit
    ) {

        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                ThePlugLog.i(rdsTAG, "updateUserValue: $response")
                try {
                    val json = JSONObject(response)
                    // getString turns a numeric value into text, so {"success":1} gives "1" and
                    // then true, and {"success":0} gives false. A missing key, or text such as
                    // "yes", throws and reports false.
                    val success = json.getString("success")
                    result(success.toInt() == 1)

                } catch (e: Exception) {
                    e.printStackTrace()
                    result(false)
                }
            },
            { error ->
                error.printStackTrace()
                result(false)
            }
        ) {

            // "addvalue" and "resetflag" send the same fields and differ only in tag. Any other
            // key sends tag "resetflag" with the literal text "null" as user_id and no field or
            // value. The user id is read when Volley builds the body.
            override fun getParams(): Map<String, String> =
                when (key) {
                    // ------------------------------
                    // ADD VALUE
                    // ------------------------------
                    "addvalue" -> hashMapOf(
                        "tag" to "addvalue",
                        "field" to field,
                        "value" to value,
                        "user_id" to AppController.user.uniqueId
                    )

                    // ------------------------------
                    // RESET FLAG
                    // ------------------------------
                    "resetflag" -> hashMapOf(
                        "tag" to "resetflag",
                        "field" to field,
                        "value" to value,
                        "user_id" to AppController.user.uniqueId
                    )

                    // ------------------------------
                    // DEFAULT / UNKNOWN KEY
                    // ------------------------------
                    else -> hashMapOf(
                        "tag" to "resetflag",
                        "user_id" to "null"
                    )
                }
        }
        requestQueue.add(request)
    }

    /**
     * Reports a success flag and a message. The message comes from success_msg or error_msg in the
     * reply, or is fixed text when parsing or the network fails.
     */
    fun processImage(
        key: String?,
        image: String?,
        result: (Boolean, String) -> Unit
    ) {

        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                try {
                    val json = JSONObject(response)
                    val success = json.getString("success")

                    // For example, {"success":"0","error_msg":"Too big"} gives (false, "Too big").
                    // With no error_msg key it gives (false, "Failed").
                    if (success.toInt() == 1) {
                        result(true, json.optString("success_msg", "Success"))
                    } else {
                        result(false, json.optString("error_msg", "Failed"))
                    }
                } catch (e: Exception) {
                    // Any parse failure reports the same fixed message; the exception is logged,
                    // not passed back.
                    result(false, "Invalid server response")
                    ThePlugLog.e(rdsTAG,"processImage: $e")
                }
            },
            { error ->
                error.printStackTrace()
                // Every Volley error, timeouts included, reports the same message.
                result(false, "Network error")
            }
        ) {

            // A null key matches neither case and uses the else branch. A null image becomes the
            // text "null" through toString.
            override fun getParams(): Map<String, String> =
                when (key) {

                    // -------------------------
                    // UPLOAD IMAGE
                    // -------------------------
                    "uploadimage" -> hashMapOf(
                        "tag" to "uploadimage",
                        "user_id" to AppController.user.uniqueId,
                        "image" to image.toString()
                    )

                    // -------------------------
                    // DELETE IMAGE
                    // -------------------------
                    "deleteimage" -> hashMapOf(
                        "tag" to "deleteimage",
                        "user_id" to AppController.user.uniqueId
                    )

                    // -------------------------
                    // DEFAULT / UNKNOWN KEY
                    // -------------------------
                    else -> hashMapOf(
                        "tag" to "deleteimage",
                        "user_id" to "null"
                    )
                }
        }

        requestQueue.add(request)
    }

    /**
     * Usage pings. "lastlogin" also sends the user and device ids, and any other key sends the
     * same body as "applaunchcount".
     */
    fun updateValue(
        key: String,
        result: (Boolean) -> Unit
    ) {
        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                try {
                    val json = JSONObject(response)
                    val success = json.getString("success")
                    // Same success rule as updateUserValue: only a "success" value that converts
                    // to 1 gives true.
                    result(success.toInt() == 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result(false)
                }
            },
            { error ->
                error.printStackTrace()
                result(false)
            }
        ) {
            override fun getParams(): Map<String, String> = when (key) {
                // APPLAUNCHCOUNT
                "applaunchcount" -> hashMapOf(
                    "tag" to "applaunchcount",
                    "version" to AppController.appVersion
                )

                // LASTLOGIN
                "lastlogin" -> hashMapOf(
                    "tag" to "lastlogin",
                    "user_id" to AppController.user.uniqueId,
                    "device_id" to AppController.getDeviceID,
                    "version" to AppController.appVersion
                )

                // DEFAULT / UNKNOWN KEY
                else -> hashMapOf(
                    "tag" to "applaunchcount",
                    "version" to AppController.appVersion
                )
            }
        }
        requestQueue.add(request)
    }

    /**
     * Always sends the "addcount" tag. songId is sent as its decimal text, e.g. 42 becomes "42",
     * and the other arguments are sent as given.
     */
    fun countDownload(name: String,filename: String, albumId:String, songId:Int,typeName: String, result: (Boolean, String) -> Unit) {
        val request = object : StringRequest(
            Method.POST,
            Constant.API_URL,
            { response ->
                try {
                    // The raw reply is logged before parsing, so it shows up even when the JSON is
                    // invalid.
                    ThePlugLog.i(rdsTAG, "countDownload RESPONSE: $response")
                    val json = JSONObject(response)
                    val success = json.getString("success")

                    if (success.toInt() == 1) {
                        result(true, json.optString("success_msg", "Success"))
                    } else {
                        result(false, json.optString("error_msg", "Failed"))
                    }
                } catch (e: Exception) {
                    // The message here includes the exception text, unlike processImage, which
                    // returns only fixed text.
                    result(false, "Invalid server response: $e")
                }
            },
            { error ->
                error.printStackTrace()
                result(false, "Network error")
            }
        ) {
            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "tag" to "addcount",
                    "name" to name,
                    "filename" to filename,
                    "album_id" to albumId,
                    "song_id" to songId.toString(),
                    "type_name" to typeName
                )
            }
        }
        // The method returns as soon as the request is queued, and the result callback runs later.
        requestQueue.add(request)
    }


}
