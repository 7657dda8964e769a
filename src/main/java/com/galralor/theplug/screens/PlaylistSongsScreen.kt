/*
 * Composes a song playlist screen from the view model's uiState, whose songRemote list fills both
 * the header count and the rows and whose loading flag swaps the list for a spinner. A
 * LaunchedEffect keyed on playlistId starts the load, and later refreshes pass the name held in
 * state. Each row is a PlaylistSongItemContent that receives the songs, an ArrayList copy used for
 * playback and shuffle, the live uiState, and the two states that target a song and open the
 * playlist selector. Clearing runs deleteAllFromPlaylist on the IO dispatcher and, after success,
 * reloads on the screen's scope; the helpers at the end read and set the shared states.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.deleteAllFromPlaylist
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.dialog.RenamePlaylistDialog
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The songs of one of the user's song playlists: tap to play, each row's menu removes the song,
 * downloads it or adds it to another playlist. The menu renames the playlist, shuffle-plays it,
 * shares the app, refreshes, opens settings or clears the playlist. playlistInfo is the playlist's
 * image under the album image URL.
 */
@Composable
fun PlaylistSongsScreen(
    playlistId: Int,
    playlistName: String,
    playlistInfo: String?,
    playerViewModel: PlayerViewModel,
    onBackClick: () -> Unit
) {
    // All top bar icons, menu texts and clear-dialog texts are read from this one object, so slots
    // get the same lambda instances on each recomposition.
    val singletons = ComposableSingletonsPlaylistSongsScreen
    // Kept as a State rather than delegated so it can be handed to each row unchanged; every
    // .value read here subscribes this function to state changes.
    val uiState = playerViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The cast requires a ComponentActivity as LocalContext and throws ClassCastException
    // otherwise; the rows use the activity for their actions.
    val activity = context as ComponentActivity
    // Refresh and clear run on this composition-bound scope and are cancelled if the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Handed to the rows only; this function triggers no haptic feedback itself.
    val haptic = LocalHapticFeedback.current

    // Reading songRemote through uiState.value recomposes the screen whenever the list in state
    // changes, and a fresh ArrayList copy is built on each pass.
    val songs = uiState.value.songRemote
    // The rows pass their index into this copy when they play, so it keeps the list's order.
    val songArrayList = ArrayList<Song>(songs)
    // The song chosen for adding to a playlist; the selector shows only while this is non-null.
    val targetedSong = remember { mutableStateOf<Song?>(null) }
    val showPlaylistSelector = remember { mutableStateOf(false) }
    // The menu, rename and clear flags are delegated vars because only this function touches them.
    var showMenu by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    // Runs once per playlistId and restarts if it changes. This load uses the playlistName
    // argument, while the refresh item passes the name currently in state.
    LaunchedEffect(playlistId) {
        loadPlaylistSongs(playerViewModel, playlistId, playlistName)
    }

    // Example: 0 gives "0 songs", 1 gives "1 song" and 25 gives "25 songs".
    val count = songs.size
    val countText = if (count == 1) "$count song" else "$count songs"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick, content = singletons.backIcon)
            // playlistInfo is appended to the album image base and run through
            // Constant.urlSpace.replace with "%20"; the image carries no contentDescription.
            AsyncImage(
                model = Constant.urlSpace.replace(Constant.baseAlbumImageUrl + playlistInfo, "%20"),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) hands the title column the width left over, so a long name ellipsizes
            // rather than pushing the menu button off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
            ) {
                // Reads the name from state, so a name updated in state shows here even though the
                // playlistName argument stays the same.
                Text(
                    uiState.value.playlistName,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(countText, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            }
            Box {
                IconButton(onClick = { showMenu = true }, content = singletons.moreOptionsIcon)
                // Placed inside the Box with the menu button, so the menu opens anchored to that
                // button.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    // Each item closes the menu before acting, so no menu stays open under a
                    // dialog or a started activity.
                    DropdownMenuItem(
                        text = singletons.renameText,
                        leadingIcon = singletons.renameIcon,
                        onClick = { showMenu = false; showRename = true }
                    )
                    // Shuffle receives the ArrayList copy built in this composition, so it covers
                    // exactly the songs listed on screen.
                    DropdownMenuItem(
                        text = singletons.shufflePlayText,
                        leadingIcon = singletons.shufflePlayIcon,
                        onClick = { showMenu = false; playerViewModel.toggleShuffleMode(songArrayList) }
                    )
                    DropdownMenuItem(
                        text = singletons.shareText,
                        leadingIcon = singletons.shareIcon,
                        onClick = { showMenu = false; AppController.shareThePlug(context) }
                    )
                    // Refresh reloads inside the screen's coroutine scope and passes the name now
                    // in state, so a renamed playlist keeps its new name.
                    DropdownMenuItem(
                        text = singletons.refreshText,
                        leadingIcon = singletons.refreshIcon,
                        onClick = {
                            showMenu = false
                            coroutineScope.launch { loadPlaylistSongs(playerViewModel, playlistId, uiState.value.playlistName) }
                        }
                    )
                    DropdownMenuItem(
                        text = singletons.settingsText,
                        leadingIcon = singletons.settingsIcon,
                        onClick = { showMenu = false; context.startActivity(Intent(context, SettingsActivity::class.java)) }
                    )
                    // Only opens the confirmation dialog; the playlist is cleared only after
                    // confirm.
                    DropdownMenuItem(
                        text = singletons.deleteAllText,
                        leadingIcon = singletons.deleteAllIcon,
                        onClick = { showMenu = false; showClearDialog = true }
                    )
                }
            }
        }
        HorizontalDivider(color = Color.DarkGray)
        Box(modifier = Modifier.fillMaxSize()) {
            // While loading, the LazyColumn leaves composition, and with it its remembered scroll
            // state, so the list reappears at the top.
            if (uiState.value.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp),
                    color = Color.Gray,
                    strokeWidth = 3.dp
                )
            } else {
                // The 75dp bottom padding keeps the last rows above the mini player drawn over the
                // list's bottom.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 75.dp)
                ) {
                    // Keys are built by PlaylistSongKeyFunction from a lambda returning song.id,
                    // and the lazy list requires unique keys, so a repeated song id would fail.
                    // Each row gets a new PlaylistSongItemContent invoked at once with this item
                    // scope and index; the rows receive the uiState State itself and read it on
                    // their own.
                    items(
                        songs.size,
                        key = PlaylistSongKeyFunction({ _, song -> song.id }, songs),
                        contentType = PlaylistSongContentTypeFunction(songs)
                    ) { index ->
                        PlaylistSongItemContent(
                            songs, playerViewModel, songArrayList, playlistId, uiState.value.playlistName, activity,
                            haptic, coroutineScope, uiState, targetedSong, showPlaylistSelector
                        )(this, index)
                    }
                }
            }
            // The mini player sits over the list's bottom padding
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // The tap only sets the sheet-open flag in the view model; MusicPlayerBottomSheet
                // is composed at the end of this function.
                MiniPlayer(playerViewModel) {
                    playerViewModel.setSheetOpen(true)
                }
            }
        }
    }

    // The non-null assertions below are backed by this check, since the arguments are read in the
    // same composition pass. The type passed is 1, and the song's filename goes through unchanged.
    if (showPlaylistSelector.value && targetedSong.value != null) {
        PopupPlaylistDialog(
            targetedSong.value!!.name,
            1,
            targetedSong.value!!.id,
            targetedSong.value!!.filename,
            { showPlaylistSelector.value = false },
            {
                // The picker closes after an add only if the close-on-add preference is true,
                // which is also the default when it was never set; otherwise it stays open.
                if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) {
                    showPlaylistSelector.value = false
                }
            }
        )
    }

    // The refresh callback is empty, so the header shows whatever uiState.value.playlistName holds
    // after the rename.
    if (showRename) {
        RenamePlaylistDialog(
            currentName = uiState.value.playlistName,
            playlistId = playlistId,
            playerViewModel = playerViewModel,
            onDismissRequest = { showRename = false },
            onPlaylistRenamedRefresh = { }
        )
    }

    // Confirm hides the dialog at once, then clears the playlist in the background.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            containerColor = Color(0xFF1E1E1E),
            title = singletons.clearPlaylistText,
            text = singletons.sureToDeleteText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        coroutineScope.launch(Dispatchers.IO) {
                            // Runs on Dispatchers.IO with type 1. On success the reload is
                            // launched back on coroutineScope, so it runs on that scope's own
                            // context rather than on IO; a failed clear leaves the list as it was.
                            deleteAllFromPlaylist(AppController.user.uniqueId, playlistId, 1, { cleared ->
                                if (cleared) coroutineScope.launch { loadPlaylistSongs(playerViewModel, playlistId, uiState.value.playlistName) }
                            }, uiState.value.playlistName)
                        }
                    },
                    content = singletons.deleteAllButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = singletons.cancelButtonText)
            }
        )
    }

    // Placed outside the Column so the sheet can cover the whole screen
    MusicPlayerBottomSheet(playerViewModel)
}

/** The player state the rows read. */
internal fun playerUiState(uiState: State<*>): PlayerUiState = uiState.value as PlayerUiState

/** Shows or hides the playlist selector. */
internal fun setPlaylistSelectorShown(showPlaylistSelector: MutableState<Boolean>, show: Boolean) {
    // Writing the flag recomposes its readers, such as the selector condition in
    // PlaylistSongsScreen, which also needs a targeted song before the selector shows.
    showPlaylistSelector.value = show
}

/** Makes the song the playlist selector's target. */
internal fun setTargetedSong(targetedSong: MutableState<Song?>, song: Song) {
    // Setting the song alone opens nothing; the selector appears only once the show flag is also
    // true.
    targetedSong.value = song
}
