/*
 * Shows a Compose dialog for editing a playlist's name and posts the new name to the server with
 * Volley. The composable keeps three pieces of remembered state: the field text, a message pair of
 * text and success flag, and an isRenaming flag. The Rename button checks the trimmed input and
 * network access, then calls renamePlaylistRequest with three lambdas that write back into that
 * state. The request function reports loading and messages through those lambdas. When the server
 * returns a success value of 1, it triggers a playlist refresh and, one second later, runs the
 * success lambda, which updates the player's playlist name and closes the dialog. While isRenaming
 * is true, the field, both buttons and back-press dismissal are locked.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ThePlugLog
import org.json.JSONException
import org.json.JSONObject

/**
 * A dialog for renaming a playlist.
 *
 * @param currentName The current name of the playlist to pre-fill the name field.
 * @param playlistId The unique ID of the playlist to be renamed.
 * @param playerViewModel The ViewModel instance to interact with player state.
 * @param onDismissRequest Callback to close the dialog; also invoked after a successful rename.
 * @param onPlaylistRenamedRefresh Refresh callback supplied by the caller.
 */
@Composable
fun RenamePlaylistDialog(
    currentName: String,
    playlistId: Int,
    playerViewModel: PlayerViewModel,
    onDismissRequest: () -> Unit,
    onPlaylistRenamedRefresh: () -> Unit
) {
    val context = LocalContext.current
    // The cast result is used only as a gate in the Rename click: when the context is not an
    // Activity, no request is sent and no message is shown.
    val activity = context as? Activity
    
    // Collect state from ViewModel
    val uiState by playerViewModel.uiState.collectAsStateWithLifecycle()
    
    // State for the name field - Pre-fill with current name and position cursor at end
    var nameFieldValue by remember { 
        // The selection is collapsed at the end of the text, so for "Road Trip" (length 9) the
        // cursor sits after the final "p" and nothing is selected.
        mutableStateOf(TextFieldValue(currentName, TextRange(currentName.length)))
    }
    
    // State for the message display
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // This is set to true by renamePlaylistRequest before the request is queued. Every response
    // branch sets it back to false, and it drives the enabled flags, the back-press property and
    // the spinner below.
    var isRenaming by remember { mutableStateOf(false) }

    // Dismissing is ignored while the rename request is in progress
    val handleDismissRequest = {
        if (!isRenaming) {
            onDismissRequest()
        }
    }

    // Taps outside the dialog never close it. A back press closes it only while isRenaming is
    // false, and handleDismissRequest checks the same flag again before calling the caller's
    // callback.
    Dialog(onDismissRequest = handleDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = !isRenaming,
            dismissOnClickOutside = false
        )
    ) {
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
            ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // The title shows the name passed in, not the edited text, so it does not change
                // while the user types.
                Text(text = stringResource(id = R.string.rename) + ": $currentName",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge)

                // Playlist name input
                OutlinedTextField(value = nameFieldValue,
                    onValueChange = { newValue ->
                        nameFieldValue = newValue
                        // Clear message when user starts typing
                        if (message != null && newValue.text.isNotBlank()) {
                            // The message is cleared only once the text is non-blank. Typing
                            // spaces after a "field is empty" error keeps the error, and its red
                            // border, on screen.
                            message = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isRenaming,
                    label = { Text(text = stringResource(id = R.string.playlist)) },
                    isError = (message != null && message?.second == false),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = Color.Gray,
                        errorBorderColor = Color.Red
                    )
                )

                // Status message display
                message?.let { (msg, isSuccess) ->
                    Spacer(modifier = Modifier.height(6.dp))
                    // The success flag picks green or red. A green success message is visible
                    // during the one-second wait before the dialog closes.
                    Text(text = msg, modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                        color = if (isSuccess) Color(0xFF4CAF50) else Color.Red,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall)
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Cancel and Save buttons
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically) {
                    // Cancel calls onDismissRequest directly rather than handleDismissRequest.
                    // Because the button is disabled while isRenaming is true, the outcome is the
                    // same.
                    TextButton(onClick = onDismissRequest,
                        enabled = !isRenaming) {
                        Text(text = stringResource(id = android.R.string.cancel))
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The checks run in order: first an empty name, then network access, then the
                    // Activity gate. The first check that fails sets a message or stops the click,
                    // and no request is sent.
                    Button(onClick = {
                        val newName = nameFieldValue.text.trim()
                        
                        // Validate empty playlist name
                        if (newName.isEmpty()) {
                            // The name is trimmed before this check, so an input of "   " ends up
                            // here. A false flag also turns on isError for the text field.
                            message = Pair(AppController.appContext.getString(R.string.field_is_empty), false)
                            // This returns only from the onClick lambda and leaves the dialog
                            // state as the message assignment just set it.
                            return@Button
                        }
                        
                        // Validate network connectivity and proceed with rename
                        if (AppController.isNetworkConnected()) {
                            activity?.let {
                                // The loading and message lambdas write straight into this
                                // composable's state. The success lambda runs later from the
                                // handler, after the one-second delay.
                                renamePlaylistRequest(
                                    newName, 
                                    playlistId,
                                    { loading -> isRenaming = loading },
                                    { messageResult -> message = messageResult },
                                    {
                                        // Success: Update playlist name in player state
                                        playerViewModel.updatePlaylistNameInState(newName)
                                        
                                        // Close the dialog
                                        onDismissRequest()
                                    }
                                )
                            }
                        } else {
                            // Show network error
                            message = Pair(AppController.appContext.getString(R.string.network_a_must), false)
                        }
                    },
                        enabled = !isRenaming) {
                        // The spinner replaces the label for as long as the request is
                        // outstanding, and the button is disabled at the same time.
                        if (isRenaming) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp)
                        } else {
                            Text(text = stringResource(id = R.string.rename))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Makes a Volley request to rename a playlist.
 */
private fun renamePlaylistRequest(
    newPlaylistName: String,
    playlistId: Int,
    onLoading: (Boolean) -> Unit,
    onMessageReceived: (Pair<String, Boolean>) -> Unit,
    onSuccess: () -> Unit
) {
    // Show loading state
    onLoading(true)

    // This is an anonymous subclass so that getParams can be overridden. The request is a POST to
    // Constant.API_URL with form parameters, and its listeners call back into the dialog's
    // lambdas.
    val stringRequest: StringRequest = object : StringRequest(
        Request.Method.POST,
        Constant.API_URL,
        Response.Listener { response: String? ->
            ThePlugLog.i("RenamePlaylistDialog", "renamePlaylist RESPONSE: $response")
            // Null or empty bodies reset loading and show the rename error.
            if (response != null && !response.isEmpty()) {
                // A JSONException from any parsing step below is caught and reported as a parsing
                // error. onLoading(false) is called on that path too.
                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    // Both keys must be present. If "error" is missing, getString throws, and the
                    // user sees the parsing message even when "success" is 1.
                    val error = jsonObject.getString("error")

                    // The success value is read as a string and converted, so only "1" takes the
                    // success branch. A value such as "0" goes to the rename-error branch.
                    if (success.toInt() == 1) {
                        // Trigger immediate playlist refresh
                        AppController.triggerPlaylistRefresh()

                        // isRenaming turns false here, before the delayed onSuccess. The field and
                        // buttons are enabled again during the one-second wait.
                        onLoading(false)
                        onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_renamed), true))
                        // The success message and loading=false are already applied here. If the
                        // "playlist" object or its user id key is missing, only the logged id is
                        // affected, and onSuccess is still posted.
                        val user = jsonObject.optJSONObject(AppController.appContext.getString(R.string.playlist))
                        // The result is only logged, so a missing key just logs null.
                        val userId = user?.optString(AppController.appContext.getString(R.string.user_id))
                        ThePlugLog.w("RenamePlaylistDialog", "renamePlaylist: Playlist User ID: $userId")

                        // Call success callback after a delay
                        AppController.handler.postDelayed({ onSuccess() }, 1000)
                    } else {
                        // This is reached for any integer success value other than 1. It shows the
                        // localized rename-error string with a false flag.
                        onLoading(false)
                        onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_rename_error), false))
                    }
                } catch (e: JSONException) {
                    // Handle JSON parsing error
                    onLoading(false)
                    // This message is a fixed literal rather than a string resource, so it is not
                    // localized.
                    val errorMessage = "Parsing error occurred."

                    onMessageReceived(Pair(errorMessage, false))
                    e.printStackTrace()
                }
            } else {
                onLoading(false)
                onMessageReceived(Pair(AppController.appContext.getString(R.string.playlist_rename_error), false))
            }
        },
        Response.ErrorListener { error: VolleyError? ->
            // Handle Volley network errors
            onLoading(false)
            // This literal is also not localized. It is shown for every Volley failure, whatever
            // the cause.
            val errorMessage = "Network call failed."

            onMessageReceived(Pair(errorMessage, false))
            // The Volley error parameter is nullable, so the stack trace is printed only when an
            // error object is present.
            error?.printStackTrace()
            ThePlugLog.e("RenamePlaylistDialog", "renamePlaylist: Error renaming playlist")
        }) {
        // Volley calls this when it builds the POST body. The name and id are read from the
        // enclosing function's parameters.
        override fun getParams(): MutableMap<String, String>? {
            // Posting parameters to api
            val params = HashMap<String, String>()
            params["tag"] = "editplaylist"
            // The Int id is sent as its decimal string, so an id of 42 becomes "42".
            params["playlist_id"] = playlistId.toString()
            params["playlist_name"] = newPlaylistName
            // The user id is read from AppController.user when Volley builds the body, not when
            // the dialog opens.
            params["user_id"] = AppController.user.uniqueId
            return params
        }
    }
    // Adding request to request queue
    AppController.appInstance.addToRequestQueue(stringRequest)
}
