/*
 * Keeps the signed-in user's account in a private SharedPreferences file and runs the account
 * network calls that fill it. Login and register replies from the injected remote source become a
 * User through Constant.getUserResultObject, are written with saveUser, and on login also have
 * their settings copied into the app-wide Prefs by saveSettingsPrefs. getUser reads the stored
 * record back. The username, email and edit-login calls post Volley requests straight to
 * Constant.API_URL, and a successful username or email change then re-fetches the account with the
 * "newlogin" key to refresh the stored copy. usernameFlow carries the displayed name, and callers
 * get results through callbacks, with the process* methods sending NetworkResult.Loading first.
 */
package com.galralor.theplug.repository

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.AppController.Companion.appContext
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.RemoteDataSource
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs the injected RemoteDataSource for login, register, value and image calls, and
 * AppController statics for the request queue, Prefs, handler and context.
 * AppController.appContext must already be set when an instance is built, because userPrefs is
 * opened during construction.
 */
class UserRepository(private val remote: RemoteDataSource) {

    /**
     * Prefix for this class's ThePlugLog lines; processEmail's response log uses "NetworkRepo"
     * instead.
     */
    private val userRepoTAG = "UserRepository:"
    /**
     * The key names used in saveUser and getUser must match exactly. A renamed key
     * silently reads back as its default.
     */
    private val userPrefs = appContext.getSharedPreferences("theplugUserSession", Context.MODE_PRIVATE)

    // This State lives in your Repository
    private val _usernameFlow = MutableStateFlow("ThePlug User")
    /**
     * Starts at "ThePlug User" and is not loaded from userPrefs, so after a restart collectors see
     * that default until fetchUserDetails succeeds, a username change succeeds, or
     * updateCachedUsername is called.
     */
    val usernameFlow = _usernameFlow.asStateFlow()

    /**
     * Changes only the flow; the username stored in userPrefs keeps its old value until the next
     * saveUser.
     */
    fun updateCachedUsername(newName: String) {
        _usernameFlow.value = newName
    }

    /**
     * Flat snapshot of one account. The pref* switches are carried as Strings: saveUser parses
     * them with toBoolean, where only "true" in any case gives true, so "1" or "yes" is stored as
     * false. getUser turns them back into "true" or "false".
     */
    data class User(
        var uniqueId: String,
        val username: String,
        val email: String,
        val updatedAt: String,
        val adFree: Int,
        val tempPassword: Int,
        val banStatus: Int,
        val forceLogout: Int,
        val logoutReason: String,
        val stopDownload: Int,
        val stopStream: Int,
        val purchaseDate: String,
        val userFlag: Int,
        val deviceId: String,
        val imagePath: String,
        val prefCloseAddDialog: String,
        val prefTrackCaching: String,
        val prefRemoteView: String,
        val prefSlideController: String,
        val prefControllerVisibility: String,
        val prefBottomSheetController: String,
        val prefAlbumAsList: String,
        val prefAlbumDisplayOrder: String,
        val prefDisableAdlib: String,
        val prefAdlib: String
    )

    /**
     * commit = true makes the write synchronous, so every key is on disk before saveUser returns.
     * All 25 keys are rewritten on each call, so no stale field survives from an earlier user.
     */
    fun saveUser(user: User) {
        userPrefs.edit(commit = true) {
            putString("unique_id", user.uniqueId)
            putString("username", user.username)
            putString("email", user.email)
            putString("updated_at", user.updatedAt)
            putInt("adfree", user.adFree)
            putInt("temp_password", user.tempPassword)
            putInt("banned", user.banStatus)
            putInt("force_logout", user.forceLogout)
            putString("logout_reason", user.logoutReason)
            putInt("stop_download", user.stopDownload)
            putInt("stop_stream", user.stopStream)
            putString("purchase_date", user.purchaseDate)
            putInt("user_flag", user.userFlag)
            putString("device_id", user.deviceId)
            // Capitalised, unlike the other keys; getUser reads back the same spelling.
            putString("ImagePath", user.imagePath)
            // For example, "TRUE" is stored as true, while "1" or an empty string is stored as
            // false.
            putBoolean("prefCloseAddDialog", user.prefCloseAddDialog.toBoolean())
            putBoolean("prefTrackCaching", user.prefTrackCaching.toBoolean())
            putBoolean("prefRemoteView", user.prefRemoteView.toBoolean())
            putBoolean("prefSlideController", user.prefSlideController.toBoolean())
            // Kept as text rather than parsed; getUser reads it back with the default "1".
            putString("prefControllerVisibility", user.prefControllerVisibility)
            putBoolean("prefBottomSheetController", user.prefBottomSheetController.toBoolean())
            putBoolean("prefAlbumAsList", user.prefAlbumAsList.toBoolean())
            putString("prefAlbumDisplayOrder", user.prefAlbumDisplayOrder)
            putBoolean("prefDisableAdlib", user.prefDisableAdlib.toBoolean())
            putString("prefAdlib", user.prefAdlib)
        }
    }

    /**
     * A computed property, so every access rebuilds a new User from userPrefs; getParams in
     * processUsername and processEmail reads it twice per request. After logout clears the file,
     * it yields empty strings, zeros and the per-key defaults below.
     */
    val getUser: User
        get() {
            val uniqueId = userPrefs.getString("unique_id", "").toString()
            val username = userPrefs.getString("username", "").toString()
            val email = userPrefs.getString("email", "").toString()
            val updatedAt = userPrefs.getString("updated_at", "").toString()
            val adFree = userPrefs.getInt("adfree", 0)
            val tempPassword = userPrefs.getInt("temp_password", 0)
            val banStatus = userPrefs.getInt("banned", 0)
            val forceLogout = userPrefs.getInt("force_logout", 0)
            val logoutReason = userPrefs.getString("logout_reason", "").toString()
            val stopDownload = userPrefs.getInt("stop_download", 0)
            val stopStream = userPrefs.getInt("stop_stream", 0)
            val purchaseDate = userPrefs.getString("purchase_date", "").toString()
            val userFlag = userPrefs.getInt("user_flag", 0)
            val deviceId = userPrefs.getString("device_id", "").toString()
            val imagePath = userPrefs.getString("ImagePath", "").toString()
            // Defaults used when a key is absent: true for close-dialog, track caching, slide
            // controller and bottom sheet; false for remote view, album-as-list and disable-adlib.
            val prefCloseAddDialog = userPrefs.getBoolean("prefCloseAddDialog", true)
            val prefTrackCaching = userPrefs.getBoolean("prefTrackCaching", true)
            val prefRemoteView = userPrefs.getBoolean("prefRemoteView", false)
            val prefSlideController = userPrefs.getBoolean("prefSlideController", true)
            // getString returns a nullable String even with a default; the toString() in the User
            // call below turns it into a plain String.
            val prefControllerVisibility = userPrefs.getString("prefControllerVisibility", "1")
            val prefBottomSheetController = userPrefs.getBoolean("prefBottomSheetController", true)
            val prefAlbumAsList = userPrefs.getBoolean("prefAlbumAsList", false)
            val prefAlbumDisplayOrder = userPrefs.getString("prefAlbumDisplayOrder", "0")
            val prefDisableAdlib = userPrefs.getBoolean("prefDisableAdlib", false)
            val prefAdlib = userPrefs.getString("prefAdlib", "0")

            // The arguments are positional and must follow the User declaration order. Most
            // neighbours are Strings, so swapping two of them still compiles and quietly stores
            // fields in the wrong place.
            return User(uniqueId, username, email, updatedAt, adFree, tempPassword, banStatus, forceLogout, logoutReason, stopDownload, stopStream, purchaseDate, userFlag, deviceId, imagePath, prefCloseAddDialog.toString(), prefTrackCaching.toString(), prefRemoteView.toString(), prefSlideController.toString(), prefControllerVisibility.toString(), prefBottomSheetController.toString(), prefAlbumAsList.toString(), prefAlbumDisplayOrder.toString(), prefDisableAdlib.toString(), prefAdlib.toString())
        }

    /**
     * Writes five of the user's settings into the app-wide Prefs under keys taken from string
     * resources, separate from userPrefs. Track caching, remote view, slide controller, controller
     * visibility and bottom sheet are not copied. fetchUserDetails calls this with the server's
     * values and logout with defaults.
     */
    fun saveSettingsPrefs(prefCloseAddDialog: Boolean, prefAlbumAsList: Boolean, prefAlbumDisplayOrder: String, prefDisableAdlib: Boolean, prefAdlib: String) {
        AppController.getPrefs().putBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), prefCloseAddDialog)
        AppController.getPrefs().putBoolean(appContext.getString(R.string.key_display_album_as_list), prefAlbumAsList)
        AppController.getPrefs().putString(appContext.getString(R.string.key_album_display_order), prefAlbumDisplayOrder)
        AppController.getPrefs().putBoolean(appContext.getString(R.string.key_disable_adlib), prefDisableAdlib)
        AppController.getPrefs().putString(appContext.getString(R.string.key_adlib), prefAdlib)
    }

    /**
     * Reads the app's one login flag (Prefs), which a completed login or registration sets and
     * logout clears. A user saved by any other reply, such as forpass, does not count.
     */
    fun isLoggedIn(): Boolean {
        return AppController.getPrefs().isLoggedIn()
    }

    // Property form, as some callers read it
    val isLoggedIn: Boolean
        /**
         * The property's getter would otherwise compile to the same JVM signature as the
         * isLoggedIn() function; the JvmName renames it so both can exist.
         */
        @JvmName("isLoggedInValue") get() = isLoggedIn()

    /**
     * The edit here is asynchronous, unlike saveUser's commit. It removes every key, so getUser
     * then returns the defaults. The five settings reset below (true, false, "0", false, "0")
     * match getUser's defaults for those keys. usernameFlow is left unchanged.
     */
    fun logout() {
        userPrefs.edit {
            clear()  // Wipe user session
        }
        AppController.getPrefs().setLogin(false)
        saveSettingsPrefs(true, false, "0", false, "0")
    }

    /**
     * key picks the server operation and how its error code is read; password and newPassword pass
     * through unchanged. On success="1" it builds the User, publishes the username, saves the
     * user, copies the settings to Prefs and delivers Success. It does not set the login flag;
     * completeLogin does that. getString throws JSONException if "success" or "error" is missing,
     * so every reply needs both.
     */
    fun fetchUserDetails(key: String, email: String, password: String?, newPassword: String?, result: (RemoteDataSource.UserResult) -> Unit) {
        remote.loginUserRemoteSource(
            key, email, password, newPassword, onSuccess = { JSON ->
                //Retrieve the JSON response data
                val success = JSON.getString("success")
                val error = JSON.getString("error")
                if (success == "1") {
                    // Fetch and Save the User data
                    val user = Constant.getUserResultObject(JSON)
                    // The reply key is the text of the R.string.username resource, so that
                    // resource must match the server's field name.
                    val username = JSON.getString(appContext.getString(R.string.username))
                    _usernameFlow.value = username
                    // The flow is updated before the save, so collectors can see the new name
                    // slightly before userPrefs holds it.
                    saveUser(user)
                    // Save the App settings of the user
                    saveSettingsPrefs(user.prefCloseAddDialog.toBoolean(), user.prefAlbumAsList.toBoolean(), user.prefAlbumDisplayOrder, user.prefDisableAdlib.toBoolean(), user.prefAdlib)
                    ThePlugLog.i(userRepoTAG, "fetchUserDetails: User: ${user}")
                    ThePlugLog.i(userRepoTAG, "fetchUserDetails: USERNAME: ${username}")
                    result(RemoteDataSource.UserResult.Success(user))
                } else {
                    //if there is an error then output this to the log
                    ThePlugLog.i(userRepoTAG, "fetchUserDetails: JSON: $JSON")
                    // The error code means different things per key: under "intoxIn" "1" is a bad
                    // email or password, but under "chgpass"/"forpass" it is user not found. Under
                    // "intoxIn", "chgpass" or "forpass", an error code other than "1" or "2"
                    // delivers the generic "Server error".
                    if (key == "intoxIn") {
                        // Example: key "intoxIn" with error "2" gives user_not_found, while error
                        // "5" gives "Server error".
                        if(error == "1") {
                            // The email and or password was incorrect
                            result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.incorrect_user_email_pass)))
                        } else if (error == "2") {
                            // The user account was not found
                            result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.user_not_found)))
                        } else {
                            result(RemoteDataSource.UserResult.Error("Server error"))
                        }
                    } else if (key == "login" && error == "1") {
                        // Under "login", any error other than "1" falls to the final "Server
                        // error" branch.
                        result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.incorrect_old_password)))
                    } else if (key == "chgpass" || key == "forpass") {
                        if(error == "1") {
                            result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.user_not_found)))
                        }else if(error == "2") {
                            result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.unable_to_update_password)))
                        } else {
                            result(RemoteDataSource.UserResult.Error("Server error"))
                        }
                    }else if (key == "newlogin" && error == "1") {
                        // "newlogin" is the refresh key used by processUsername and processEmail;
                        // error "1" means the account no longer exists.
                        result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.user_no_longer_exist)))
                    } else {
                        result(RemoteDataSource.UserResult.Error("Server error"))
                    }
                    // Logged after the result callback has already run.
                    ThePlugLog.i(userRepoTAG, "fetchUserDetails: Error: $error")
                }
            },
            onError = { exception ->
                result(RemoteDataSource.UserResult.Error(exception.message ?: "Network error"))
            })
    }

    /**
     * Hides the keyboard, sets the login flag and records the update time in the app settings
     * before an optional restart.
     */
    fun completeLogin(activity: Activity, updatedAt: String, key: String, restartFlag: Boolean) {
        AppController.closeKeyboard(activity)
        AppController.getPrefs().setLogin(true)
        AppController.getPrefs().putString("userUpdatedAtPref", updatedAt)
        // The key is compared with the new_pass_key and temp_pass_key resource texts. For either
        // one, resetFlag asks the server to set force_logout to "1". That call is fire-and-forget,
        // and its outcome is only logged.
        if (key == appContext.getString(R.string.new_pass_key) || key == appContext.getString(R.string.temp_pass_key)) {

            resetFlag("force_logout", "1")
        }
        // The restart is posted on AppController.handler after 2 × 1000 = 2000 ms, and the handler
        // keeps the activity reference until then.
        if(restartFlag) {
            // Restart the app after a short delay
            AppController.handler.postDelayed({AppController.doRestart(activity)} , 2 * 1000.toLong())
        }
    }

    /**
     * Loading is sent synchronously before the request. On success the user has already been saved
     * by registerUserDetails; this sets the login flag, marks USER_ACCOUNT_REFRESH, reports the
     * message and restarts after 3000 ms. saveSettingsPrefs is not called here, so the app-wide
     * settings keep their current values.
     */
    fun processRegister(activity: Activity, username: String, eMail: String, password: String, onResult: (AppController.Companion.NetworkResult) -> Unit) {
        onResult(AppController.Companion.NetworkResult.Loading)
        registerUserDetails(username, eMail,  password){ result ->
            when (result) {
                is RemoteDataSource.UserResult.Success ->{
                    AppController.getPrefs().setLogin(true)
                    AppController.USER_ACCOUNT_REFRESH = true
                    // Message the User that they have been successfully registered
                    val successMessage = activity.getString(R.string.successfully_registered)
                    onResult(AppController.Companion.NetworkResult.Success(successMessage))
                    AppController.handler.postDelayed({
                        // If the activity is finishing within the 3 seconds, the restart is
                        // skipped.
                        if (!activity.isFinishing) {AppController.doRestart(activity)}
                    }, 3 * 1000.toLong())
                }
                is RemoteDataSource.UserResult.Error -> {
                    // Output the error to the log.
                    val errorResult = result.message
                    ThePlugLog.i(userRepoTAG, "processRegister Error Result: $errorResult")
                    onResult(AppController.Companion.NetworkResult.Error(errorResult))
                }
            }
        }
    }

    /**
     * Wraps updateUserValue with the fixed key "resetflag". Callers get no result; success or
     * failure is only logged.
     */
    fun resetFlag(field: String, value: String) {
        updateUserValue("resetflag", field, value) { success ->
            if (success) {
                ThePlugLog.i(userRepoTAG, "resetFlag: Value added.")
            } else {
                ThePlugLog.e(userRepoTAG, "resetFlag: Error adding value")
            }
        }
    }

    /**
     * Error codes map as: "1" already exists, "2" invalid email, "3" registration error, anything
     * else "Server error". Unlike fetchUserDetails, this neither updates usernameFlow nor copies
     * settings to Prefs.
     */
    fun registerUserDetails(username: String, eMail: String, password: String, result: (RemoteDataSource.UserResult) -> Unit) {
        remote.registerUserRemoteSource(
            username, eMail, password, onSuccess = { JSON ->
                //Retrieve the JSON response data
                val success = JSON.getString("success")
                val error = JSON.getString("error")
                if (success == "1") {
                    // Fetch and Save the User data
                    val user = Constant.getUserResultObject(JSON)
                    // Saved before Success is delivered, so processRegister's callback finds the
                    // user already stored.
                    saveUser(user)
                    result(RemoteDataSource.UserResult.Success(user))
                } else {
                    if (error == "1") {
                        result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.user_already_exist)))
                    } else if (error == "2") {
                        result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.invalid_email)))
                    } else if (error == "3") {
                        result(RemoteDataSource.UserResult.Error(appContext.getString(R.string.error_registering_user)))
                    } else {
                        result(RemoteDataSource.UserResult.Error("Server error"))
                    }
                    //if there is an error then output this to the log
                    ThePlugLog.i(userRepoTAG, "registerUserDetails: Error: $error")
                }
            }, onError = { exception ->
                result(RemoteDataSource.UserResult.Error(exception.message ?: "Network error"))
            })
    }

    /**
     * Pass-through; the Boolean from the remote call reaches the caller unchanged.
     */
    fun updateUserValue(key: String, field: String, value: String, result: (Boolean) -> Unit) {
        remote.updateUserValue(key, field, value) { success ->
            result(success)
        }
    }

    /**
     * Pass-through; the nullable key and image go to processImage as given, and its success flag
     * and id string come back unchanged.
     */
    fun processProfileImage(key: String?, image: String?, result: (Boolean, String) -> Unit) {
        remote.processImage(key, image) { success, id ->
           result(success, id)
        }
    }

    /**
     * Checks credentials by posting tag "login" with the email and password directly to API_URL,
     * bypassing RemoteDataSource. Nothing is saved on success; the caller only receives
     * "Authorized".
     */
    fun processUserEditLogin(eMail: String, password: String, onResult: (AppController.Companion.NetworkResult)-> Unit) {
        onResult(AppController.Companion.NetworkResult.Loading)
        val responseListener = Response.Listener<String?> { response ->
            try {
                val jsonObject = JSONObject(response)
                // optString returns "" for a missing key, so a reply without these fields reaches
                // the generic error_occurred branch instead of throwing.
                val success = jsonObject.optString("success")
                val error = jsonObject.optString("error")
                if (success == "1") {
                    onResult(AppController.Companion.NetworkResult.Success("Authorized"))
                } else if (error == "1") {
                    val message = appContext.getString(R.string.incorrect_user_pass)
                    onResult(AppController.Companion.NetworkResult.Error(message))
                } else {
                    val message = appContext.getString(R.string.error_occurred)
                    onResult(AppController.Companion.NetworkResult.Error(message))
                }
            } catch (e: JSONException) {
                ThePlugLog.e(userRepoTAG, "processUserEditLogin: Error: ${e.message}")
                val message = appContext.getString(R.string.error_occurred)
                onResult(AppController.Companion.NetworkResult.Error(message))
            }
        }
        // Every Volley failure, whether timeout, no connection or HTTP error status, is reported
        // with the incorrect email/password message.
        val errorListener = Response.ErrorListener { e ->
            ThePlugLog.e(userRepoTAG, "processUserEditLogin: Response Error: ${e.message}")
            val message = appContext.getString(R.string.incorrect_user_email_pass)
            onResult(AppController.Companion.NetworkResult.Error(message))
        }

        // Volley calls getParams when it builds the body and sends these pairs form-encoded.
        val postRequest = object : StringRequest(Method.POST, Constant.API_URL, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "login"
                params["email"] = eMail
                params["password"] = password
                return params
            }
        }
        AppController.appInstance.addToRequestQueue(postRequest)
    }

    /**
     * Posts tag "editusername" with the new name plus the stored email and uniqueId. On success it
     * publishes the name, reports success, refreshes the stored user through
     * fetchUserDetails("newlogin", …), and raises USER_ACCOUNT_REFRESH 2000 ms later.
     */
    fun processUsername(activity: Activity, username: String, onResult: (AppController.Companion.NetworkResult) -> Unit) {
        onResult(AppController.Companion.NetworkResult.Loading)
        val responseListener = Response.Listener<String> { response ->
            ThePlugLog.i(userRepoTAG, "ProcessUsername RESPONSE: $response")

            // An empty body counts as failure and yields error_occurred without parsing.
            if (!response.isNullOrEmpty()) {
                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.optString("success")
                    val error = jsonObject.optString("error")
                    // Only a value that parses to 1 counts as success; for example "0" falls
                    // through to the error checks.
                    if (success.isNotEmpty() && success.toInt() == 1) {
                        // Falls back to the requested username when the reply does not echo the
                        // field.
                        val usernameValue = jsonObject.optString(activity.getString(R.string.username), username)
                        _usernameFlow.value = usernameValue
                        val message = activity.getString(R.string.username_successfully_changed)
                        onResult(AppController.Companion.NetworkResult.Success(message))

                        // Success has already been reported before this refresh runs.
                        // fetchUserDetails also copies the server's settings into Prefs,
                        // overwriting any local changes to those five keys.
                        fetchUserDetails("newlogin", getUser.email, "", "") { result ->
                            when (result) {
                                is RemoteDataSource.UserResult.Success -> {
                                    val userObj = result.user
                                    saveUser(userObj)
                                }
                                is RemoteDataSource.UserResult.Error -> {
                                    ThePlugLog.i(userRepoTAG, "processUsername: Result: ${result.message}")
                                }
                            }
                        }
                        // Raised after 2000 ms whether or not the refresh above has finished.
                        AppController.handler.postDelayed({AppController.USER_ACCOUNT_REFRESH = true} , 2 * 1000.toLong())
                    } else if (error.isNotEmpty() && error.toInt() == 1) {
                        val message = activity.getString(R.string.username_error)
                        onResult(AppController.Companion.NetworkResult.Error(message))
                    } else {
                        val message = activity.getString(R.string.error_occurred)
                        onResult(AppController.Companion.NetworkResult.Error(message))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val message = activity.getString(R.string.error_occurred)
                    onResult(AppController.Companion.NetworkResult.Error(message))
                }

            } else {
                val message = activity.getString(R.string.error_occurred)
                onResult(AppController.Companion.NetworkResult.Error(message))
            }
        }
        // Every Volley failure maps to the fixed "Connection error occurred." text.
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            onResult(AppController.Companion.NetworkResult.Error("Connection error occurred."))
        }

        // getParams reads getUser when the request is built, so after logout the email and user_id
        // sent would be empty strings.
        val postRequest = object : StringRequest(Method.POST, Constant.API_URL, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "editusername"
                params["username"] = username
                params["email"] = getUser.email
                params["user_id"] = getUser.uniqueId
                return params
            }
        }
        AppController.appInstance.addToRequestQueue(postRequest)
    }

    /**
     * Posts tag "editemail" with the new address plus the stored username and uniqueId. On success
     * it reports the change, refreshes the stored user with the address the server returns, and
     * raises USER_ACCOUNT_REFRESH after 2000 ms. Error "2" and "3" map to specific messages;
     * anything else gives error_occurred.
     */
    fun processEmail(activity: Activity, email: String, onResult: (AppController.Companion.NetworkResult) -> Unit) {
        onResult(AppController.Companion.NetworkResult.Loading)
        val responseListener = Response.Listener<String> { response ->
            ThePlugLog.i("NetworkRepo", "ProcessEmail RESPONSE: $response")

            if (!response.isNullOrEmpty()) {
                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.optString("success")
                    val error = jsonObject.optString("error") // 2 Existing Email : 3 Invalid Email
                    if (success.isNotEmpty() && success.toInt() == 1) {
                        val message = activity.getString(R.string.email_successfully_changed)
                        onResult(AppController.Companion.NetworkResult.Success(message))

                        // This local shadows the email parameter. optString returns "" when the
                        // key is absent, and the refresh is then sent with an empty email.
                        val email = jsonObject.optString(activity.getString(R.string.email))
                        fetchUserDetails("newlogin", email!!, "", "") { result ->
                            when (result) {
                                is RemoteDataSource.UserResult.Success -> {
                                    saveUser(result.user)
                                }
                                is RemoteDataSource.UserResult.Error -> {
                                    ThePlugLog.i(userRepoTAG, "processEmail: Result: ${result.message}")
                                }
                            }
                        }
                        AppController.handler.postDelayed({AppController.USER_ACCOUNT_REFRESH = true} , 2 * 1000.toLong())
                    } else if (error.isNotEmpty() && error.toInt() == 2) {
                        val message = activity.getString(R.string.email_already_exist)
                        onResult(AppController.Companion.NetworkResult.Error(message))
                    } else if (error.isNotEmpty() && error.toInt() == 3) {
                        val message = activity.getString(R.string.invalid_email)
                        onResult(AppController.Companion.NetworkResult.Error(message))
                    } else {
                        val message = activity.getString(R.string.error_occurred)
                        onResult(AppController.Companion.NetworkResult.Error(message))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val message = activity.getString(R.string.error_occurred)
                    onResult(AppController.Companion.NetworkResult.Error(message))
                }

            } else {
                val message = activity.getString(R.string.error_occurred)
                onResult(AppController.Companion.NetworkResult.Error(message))
            }
        }
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
            onResult(AppController.Companion.NetworkResult.Error("Connection error occurred."))
        }

        val postRequest = object : StringRequest(Method.POST, Constant.API_URL, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["tag"] = "editemail"
                // Here email is the method parameter, the new address, because the shadowing local
                // exists only inside the response listener.
                params["email"] = email
                params["username"] = getUser.username
                params["user_id"] = getUser.uniqueId
                return params
            }
        }
        AppController.appInstance.addToRequestQueue(postRequest)
    }
}
