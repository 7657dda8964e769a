/*
 * Builds the search screen from three sources of state, and redraws whenever any of them changes:
 * the player view model's uiState, and the results and loading flows that SearchActivity holds.
 * The typed text lives only in this function. It leaves through onSearch when the keyboard's
 * search key is pressed, and the answer comes back through SearchActivity's flows. Each result row
 * is built by SearchItemsIndexedItem. The rows receive targetedSong and showPlaylistSelector, so a
 * row can name a song and open the playlist dialog drawn at the end of this function.
 */
package com.galralor.theplug.activity

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlayerViewModel

/**
 * The search screen: a back arrow, a field holding the query whose search key runs onSearch, a
 * spinner while SearchActivity loads, and its results as rows that play, download, keep offline,
 * add to a playlist or open the album.
 */
@Composable
fun SearchScreenContent(
    playerViewModel: PlayerViewModel,
    query: String,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
) {
    // The composition must be hosted by a ComponentActivity, or this cast throws. The activity is
    // passed down to every row.
    val activity = LocalContext.current as ComponentActivity
    val haptic = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()
    // uiState and searchResults are kept as State objects rather than delegated values, because
    // the rows receive them whole and read them there.
    val uiState = playerViewModel.uiState.collectAsState()
    val searchResults = SearchActivity.songsSearchState.collectAsState()
    val isLoading by SearchActivity.isLoading.collectAsState()
    val targetedSong = remember { mutableStateOf<Song?>(null) }
    val showPlaylistSelector = remember { mutableStateOf(false) }
    // rememberSaveable keeps the typed text across configuration changes. query seeds it only on
    // first composition, so a later query argument does not overwrite what the user has typed.
    var text by rememberSaveable { mutableStateOf(query) }
    val songs = searchResults.value

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
            // Typing alone sends nothing. Only the search key hides the keyboard and then hands
            // the current text to onSearch.
            TextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search_hint)) }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); onSearch(text) }),
            )
        }
        // Loading takes precedence: while isLoading is true the spinner shows even if older
        // results are held. The no-result text appears only once loading has finished with an
        // empty list.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp),
                color = Color.Gray,
                strokeWidth = 3.dp
            )
        } else if (songs.isEmpty()) {
            Text(stringResource(R.string.no_search_result), color = Color.Gray, modifier = Modifier.padding(16.dp))
        } else {
            // The bottom padding keeps the last row clear of the mini player.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 75.dp)) {
                // Rows are keyed by song id, so Compose keeps each row's state with its song when
                // the list changes. Lazy-list keys must be unique, so two results sharing an id
                // would throw.
                items(
                    songs.size,
                    key = SearchItemsIndexedKey({ _, song -> song.id }, songs),
                    contentType = SearchItemsIndexedContentType(songs)
                ) { index ->
                    SearchItemsIndexedItem(
                        songs, playerViewModel, searchResults, activity, haptic, coroutineScope, uiState,
                        targetedSong, showPlaylistSelector
                    )(this, index)
                }
            }
        }
    }

    // The dialog needs both a targeted song and the flag set, and both are set from a row.
    // Dismissing it clears only the flag, so targetedSong keeps the last song.
    if (showPlaylistSelector.value && targetedSong.value != null) {
        PopupPlaylistDialog(
            targetedSong.value!!.name,
            1,
            targetedSong.value!!.id,
            targetedSong.value!!.filename,
            { showPlaylistSelector.value = false },
            {
                // Whether an add closes the dialog depends on the close-on-add preference, which
                // counts as true when it was never set. When it is off, the dialog stays open for
                // further adds.
                if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) {
                    showPlaylistSelector.value = false
                }
            }
        )
    }
}
