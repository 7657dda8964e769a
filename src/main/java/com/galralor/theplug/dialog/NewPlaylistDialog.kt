/*
 * Shows a modal dialog in which the user names a new playlist, creates it on the server and then
 * adds one chosen item to it. The composable holds three pieces of state: the typed name, an
 * optional message paired with a success flag, and a loading flag. It passes them to
 * setErrorMessageByVal when Done is pressed. That function checks the input and the network, then
 * calls processNewPlaylist, which posts a Volley create request and, 2000 ms after a successful
 * reply, adds the item through AppController on the IO dispatcher. Results reach the dialog only
 * through the onLoading, onMessageReceived and onSuccess callbacks, which update its state or
 * refresh the caller and close it.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.player.PlaylistResult
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The name parameter is the display name of the item being added and appears only in the success
 * message. The id parameter is that item's id, passed on as listId to the add call. playlistTypeId
 * is sent to both the create and the add requests. onPlaylistCreatedRefresh runs, followed by
 * onDismissRequest, only after the item has been added.
 */
@Suppress("DEPRECATION")
@Composable
fun NewPlaylistDialog(
    name: String,
    playlistTypeId: Int,
    id: Int,
    onDismissRequest: () -> Unit,
    onPlaylistCreatedRefresh: () -> Unit
) {
    val context = LocalContext.current
    // This is null when the composition's context is not an Activity. In that case pressing Done
    // passes validation but then does nothing and shows no message.
    val activity = context as? Activity

    val playlistName = remember { mutableStateOf("") }
    // A null value hides the message line. The Boolean is true for success messages, which show
    // green text and a normal border, and false for errors, which show red text and set the
    // field's error border.
    val errorMessage = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // This becomes true as soon as the create request starts. While it is true, the field and both
    // buttons are disabled and the dialog cannot be dismissed. After a successful add it stays
    // true, because the dialog is closed at that point.
    val isLoading = remember { mutableStateOf(false) }

    // The lambda reads isLoading when it is called, not when it was remembered, so any dismiss
    // request made during a request is dropped. It is keyed on onDismissRequest so that a new
    // callback from the caller replaces the old one.
    val onDismiss = remember(onDismissRequest) {
        { if (!isLoading.value) onDismissRequest() }
    }

    // Clicking outside never closes the dialog. Back press is allowed only while nothing is
    // loading, and this is re-read on each recomposition as isLoading changes.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !isLoading.value,
            dismissOnClickOutside = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.new_playlist),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                // Remembering with no keys is enough here because the lambda captures only the two
                // remembered state holders. Any message, success or error, is cleared once the
                // user types a non-blank value. Typing only spaces keeps an "empty field" error
                // visible.
                val onChange: (String) -> Unit = remember {
                    { value ->
                        playlistName.value = value
                        if (errorMessage.value != null && value.isNotBlank()) {
                            errorMessage.value = null
                        }
                    }
                }

                // isError is true only for failure messages. For example, Pair(text, true) leaves
                // the border in its normal colour, while Pair(text, false) turns it red.
                OutlinedTextField(
                    value = playlistName.value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                    label = { Text(stringResource(R.string.enter_playlist_name_default), color = Color.LightGray) },
                    isError = errorMessage.value?.second == false,
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray,
                        errorBorderColor = Color.Red
                    )
                )

                // The spacer and text are added only when a message exists, so the layout has no
                // gap when errorMessage is null.
                errorMessage.value?.let { (msg, isSuccess) ->
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = msg,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                        color = if (isSuccess) Color(0xFF4CAF50) else Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This calls onDismissRequest directly instead of the guarded onDismiss.
                    // Because the button is disabled while loading, the result is the same.
                    TextButton(
                        onClick = onDismissRequest,
                        enabled = !isLoading.value
                    ) {
                        Text(stringResource(R.string.cancel))
                    }

                    // The keys list every captured argument other than the state holders, so the
                    // submit lambda picks up new values if the caller recomposes with different
                    // ones.
                    val onSubmit = remember(activity, name, playlistTypeId, id, onPlaylistCreatedRefresh, onDismissRequest) {
                        {
                            setErrorMessageByVal(activity, name, playlistTypeId, id, playlistName, errorMessage, isLoading, onPlaylistCreatedRefresh, onDismissRequest)
                        }
                    }

                    Button(
                        onClick = onSubmit,
                        enabled = !isLoading.value
                    ) {
                        // While loading, a small spinner replaces the Done label inside the
                        // disabled button.
                        if (isLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(stringResource(R.string.alert_dialog_done))
                        }
                    }
                }
            }
        }
    }
}

// Validates the input and starts playlist creation
private fun setErrorMessageByVal(
    activity: Activity?,
    name: String,
    playlistTypeId: Int,
    listId: Int,
    playlistName: MutableState<String>,
    errorMessage: MutableState<Pair<String, Boolean>?>,
    isLoading: MutableState<Boolean>,
    onPlaylistCreatedRefresh: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // Checks run in this order: blank name first, then network. Each one shows a failure message
    // and returns before loading is set. For example, "   " trims to empty and gives
    // field_is_empty. Only the check uses the trimmed value; the untrimmed text is what gets sent
    // to the server.
    if (playlistName.value.trim().isEmpty()) {
        errorMessage.value = Pair(AppController.appContext.getString(R.string.field_is_empty), false)
        return
    }
    if (!AppController.isNetworkConnected()) {
        errorMessage.value = Pair(AppController.appContext.getString(R.string.network_a_must), false)
        return
    }

    // Without an Activity the function returns here silently, so neither loading nor any message
    // is set.
    val currentActivity = activity ?: return

    // onSuccess refreshes the caller first and then closes the dialog.
    processNewPlaylist(
        activity = currentActivity,
        name = name,
        listName = playlistName.value,
        playlistTypeId = playlistTypeId,
        listId = listId,
        onLoading = { isLoading.value = it },
        onMessageReceived = { errorMessage.value = it },
        onSuccess = {
            onPlaylistCreatedRefresh()
            onDismissRequest()
        }
    )
}

/**
 * Creates a new playlist on the server and then adds the selected item to it.
 */
@Suppress("DEPRECATION")
private fun processNewPlaylist(
    activity: Activity,
    name: String,
    listName: String,
    playlistTypeId: Int,
    listId: Int,
    onLoading: (Boolean) -> Unit,
    onMessageReceived: (Pair<String, Boolean>) -> Unit,
    onSuccess: () -> Unit
) {
    // Loading is set before the request is queued so that the buttons are disabled at once. Every
    // failure path below clears it again.
    onLoading(true)
    val url = Constant.API_URL

    val request = object : StringRequest(
        Method.POST,
        url,
        Response.Listener { response ->
            ThePlugLog.i("NewPlaylistDialog", "ProcessNewPlaylist RESPONSE: $response")
            // A null or empty body is treated the same as a failed creation.
            if (!response.isNullOrEmpty()) {
                try {
                    val obj = JSONObject(response)
                    // getString throws JSONException when either key is missing, and the catch
                    // below turns that into "Parsing error occurred.". The success value is
                    // compared after toInt, so "1" goes on to add the item and "0" takes the else
                    // branch.
                    val success = obj.getString("success")
                    val error = obj.getString("error")

                    // Any success other than 1 resets loading and shows the create error.
                    if (success.toInt() == 1) {
                        // Playlist created successfully on server!
                        // Loading stays set and this message is shown while the item is added.
                        // The add result replaces it later.
                        onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_created), true))

                        // Parse the returned object to get the new Playlist ID and Name
                        val jsonObject = obj.getJSONObject(AppController.appContext.getString(R.string.playlist))
                        // The nested object key and its field keys come from string resources, so
                        // those resource values have to match the field names in the server's
                        // JSON. The id is kept as a String and converted with toInt only at the
                        // add call.
                        val playlistId = jsonObject.getString(AppController.appContext.getString(R.string.id))
                        val playlistName = jsonObject.getString(AppController.appContext.getString(R.string.playlist_name))

                        // Add the item to the new playlist after a short delay
                        AppController.handler.postDelayed({
                            // Safe cast to ComponentActivity (AppCompat or not) for Lifecycle/Coroutine support
                            val activityCompat = activity as? ComponentActivity
                            // Without a ComponentActivity there is no scope to launch in, so
                            // loading is cleared here. The "playlist created" message stays on
                            // screen and the item is not added.
                            if (activityCompat == null) onLoading(false)

                            // The add step runs only when the activity is a ComponentActivity.
                            // lifecycleScope cancels it if the activity is destroyed during the
                            // 2000 ms delay or the call.
                            activityCompat?.lifecycleScope?.launch {
                                // The remote add and every callback after it run on an IO thread,
                                // not on the main thread.
                                withContext(Dispatchers.IO) {

                                    // Add the initially selected song/album to the newly created playlist
                                    val result = AppController.addToPlaylistRemote(
                                        AppController.user.uniqueId,
                                        listId,
                                        playlistId.toInt(),
                                        playlistTypeId
                                    )

                                    // Loading is cleared for every result except SUCCESS. On
                                    // SUCCESS it stays set because onSuccess closes the dialog.
                                    if (result != PlaylistResult.SUCCESS) onLoading(false)
                                    when (result) {
                                        PlaylistResult.SUCCESS -> {
                                            // The global playlist refresh is triggered before the
                                            // message and onSuccess.
                                            AppController.triggerPlaylistRefresh()
                                            onMessageReceived(
                                                Pair(
                                                    name + AppController.appContext.getString(R.string.blank_space) +
                                                            AppController.appContext.getString(R.string.add_to_space) +
                                                            playlistName, true
                                                )
                                            )

                                            // A playlistTypeId of 2 stores 1 under
                                            // key_update_album_value. Any other type leaves the
                                            // preferences unchanged.
                                            if (playlistTypeId == 2) {
                                                AppController.prefs.putInt(AppController.appContext.getString(R.string.key_update_album_value), 1)
                                            }
                                            // The dialog closes right after this, so the success
                                            // message set just above is shown only briefly, if at
                                            // all.
                                            onSuccess() // Refresh UI and dismiss dialog
                                        }
                                        // By this point the playlist already exists on the server.
                                        // Pressing Done again sends a new create request and makes
                                        // another playlist.
                                        PlaylistResult.ALREADY_EXISTS -> {
                                            onMessageReceived(Pair(AppController.appContext.getString(R.string.already_in_playlist), false))
                                        }
                                        PlaylistResult.ERROR_ADDING -> {
                                            onMessageReceived(Pair(AppController.appContext.getString(R.string.error_adding_playlist), false))
                                        }
                                        PlaylistResult.NETWORK_OR_PARSING_FAILURE -> {
                                            onMessageReceived(Pair("Network execution error. Please try again.", false))
                                        }
                                    }
                                }
                            }
                        }, 2000)
                    } else {
                        // The server replied with a success value other than 1.
                        onLoading(false)
                        onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_create_error), false))
                    }
                } catch (e: JSONException) {
                    onLoading(false)
                    onMessageReceived(Pair("Parsing error occurred.", false))
                    e.printStackTrace()
                }
            } else {
                onLoading(false)
                onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_create_error), false))
            }
        },
        Response.ErrorListener { error ->
            onLoading(false)
            // Volley calls this for transport failures and HTTP error responses, so no body
            // parsing happens on this path.
            onMessageReceived(Pair("Network call failed.", false))
            error.printStackTrace()
            ThePlugLog.e("NewPlaylistDialog", "ProcessNewPlaylist: Error processing new playlist")
        }
    ) {
        // These are sent as form fields in the POST body. The same user id is later passed to
        // addToPlaylistRemote.
        override fun getParams(): Map<String, String> {
            val params = HashMap<String, String>()
            params["tag"] = "createnewplaylist"
            params["playlist_name"] = listName
            params["playlist_type_id"] = playlistTypeId.toString()
            params["user_id"] = AppController.user.uniqueId
            return params
        }
    }

    // The request runs asynchronously. By default Volley delivers both listeners on the main
    // thread, so the state writes inside them happen there.
    AppController.appInstance.addToRequestQueue(request)
}
