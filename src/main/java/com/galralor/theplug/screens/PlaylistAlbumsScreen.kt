/*
 * Composes an album playlist screen from the view model's flows. uiState supplies the title and
 * the loading flag, and albumsFlow supplies the rows, while a LaunchedEffect keyed on playlistId
 * stores the name in state and starts the load. Remembered flags, shared with every
 * AlbumItemContent row, decide whether the long-press dialog, the playlist picker, the rename
 * dialog or the clear dialog shows, and one state holder keeps the selected album that both album
 * dialogs read. Clearing runs deleteAllFromPlaylist on the IO dispatcher and reloads only when it
 * reports success. The mini player opens the sheet through setSheetOpen, and
 * MusicPlayerBottomSheet is composed last, after every dialog.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.res.stringResource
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
import com.galralor.theplug.model.Album
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The albums of one of the user's album playlists: a tap opens the album, each row's menu removes
 * it, downloads it or adds it to another playlist, and a long press offers the same add and
 * download. The menu renames the playlist, shares the app, refreshes, opens settings or clears the
 * playlist. playlistInfo is the playlist's image under the album image URL.
 */
@Composable
fun PlaylistAlbumsScreen(
    playlistId: Int,
    playlistName: String,
    playlistInfo: String?,
    playerViewModel: PlayerViewModel,
    onAlbumNavigate: (Album) -> Unit,
    onBackClick: () -> Unit
) {
    // Every icon, menu label and dialog text below is read from this value, so the slots get the
    // same lambda instances on each recomposition.
    val singletons = ComposableSingletonsPlaylistAlbumsScreen
    // The by delegate reads uiState.value on each access, so any change to the view model's state
    // recomposes this screen; the loading flag and the playlist name shown in the header both come
    // from it.
    val uiState by playerViewModel.uiState.collectAsState()
    // albums drives both the header count and the list, and the row indices passed to
    // AlbumItemContent index into this same list.
    val albums by playerViewModel.albumsFlow.collectAsState()
    val context = LocalContext.current
    // The cast requires the screen to be hosted directly in a ComponentActivity; any other
    // LocalContext throws ClassCastException. The activity is handed to the rows and to the
    // download handler.
    val activity = context as ComponentActivity
    // This scope is cancelled when the screen leaves composition, and a clear job launched on it
    // is cancelled with it.
    val coroutineScope = rememberCoroutineScope()

    // Shared by every row: the album picked by a long press or a menu, and which dialog is open
    val selectedAlbumForPopup = remember { mutableStateOf<Album?>(null) }
    // Long-press dialog flag; the dialog shows only while selectedAlbumForPopup is also non-null.
    val showPopupByLongPress = remember { mutableStateOf(false) }
    // The picker reads the same selected album as the long-press dialog, so whatever last set
    // selectedAlbumForPopup decides which album the picker adds.
    val showPlaylistPickerWindow = remember { mutableStateOf(false) }
    // Download-in-progress flag. It is handed to the rows and to DownloadAlbumClickHandler, and
    // while it is true a centered spinner draws over the list.
    val isFetchingSongs = remember { mutableStateOf(false) }
    // The menu, rename and clear flags are plain delegated vars because only this function reads
    // or writes them, unlike the row-shared states above.
    var showMenu by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever playlistId changes, cancelling the previous
    // run. The name is stored before loading so the header, which reads uiState.playlistName,
    // shows this playlist's name.
    LaunchedEffect(playlistId) {
        playerViewModel.updatePlaylistNameInState(playlistName)
        loadPlaylistAlbums(playerViewModel, playlistId)
    }

    // Example: 1 gives "1 album", 0 gives "0 albums" and 12 gives "12 albums".
    val count = albums.size
    val countText = if (count == 1) "$count album" else "$count albums"

    // The background comes before the bar paddings, so black fills behind the status and
    // navigation bars while the content stays clear of them.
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
            // The URL is the album image base with playlistInfo appended, run through
            // Constant.urlSpace.replace with "%20". With a null contentDescription, screen readers
            // skip the image.
            AsyncImage(
                model = Constant.urlSpace.replace(Constant.baseAlbumImageUrl + playlistInfo, "%20"),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the title column all the width the back button, image and menu
            // button leave, so a long name ellipsizes instead of pushing the menu off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
            ) {
                // The name comes from state, not from the playlistName parameter, so a name
                // changed in state after a rename shows here without new arguments.
                Text(
                    uiState.playlistName,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(countText, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            }
            // The Box anchors the DropdownMenu to the menu button, so the menu opens beside it.
            Box {
                IconButton(onClick = { showMenu = true }, content = singletons.moreOptionsIcon)
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    // Every item sets showMenu to false before acting, so the menu never stays
                    // open under a dialog or a newly started activity.
                    DropdownMenuItem(
                        text = singletons.renameText,
                        leadingIcon = singletons.renameIcon,
                        onClick = { showMenu = false; showRename = true }
                    )
                    DropdownMenuItem(
                        text = singletons.shareText,
                        leadingIcon = singletons.shareIcon,
                        onClick = { showMenu = false; AppController.shareThePlug(context) }
                    )
                    // Refresh calls the same loader as the launch effect directly, with no
                    // coroutine, for the current playlistId.
                    DropdownMenuItem(
                        text = singletons.refreshText,
                        leadingIcon = singletons.refreshIcon,
                        onClick = { showMenu = false; loadPlaylistAlbums(playerViewModel, playlistId) }
                    )
                    DropdownMenuItem(
                        text = singletons.settingsText,
                        leadingIcon = singletons.settingsIcon,
                        onClick = { showMenu = false; context.startActivity(Intent(context, SettingsActivity::class.java)) }
                    )
                    // This only opens the confirmation dialog; nothing is deleted until its
                    // confirm button is pressed.
                    DropdownMenuItem(
                        text = singletons.deleteAllText,
                        leadingIcon = singletons.deleteAllIcon,
                        onClick = { showMenu = false; showClearDialog = true }
                    )
                }
            }
        }
        HorizontalDivider(color = Color.DarkGray)
        // The Box stacks the list, the fetch spinner and the mini player, and later children draw
        // over earlier ones.
        Box(modifier = Modifier.fillMaxSize()) {
            // While loading, only this spinner shows and the LazyColumn leaves composition. Its
            // default scroll state goes with it, so the list starts at the top again after each
            // load.
            if (uiState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp),
                    color = Color.Gray,
                    strokeWidth = 3.dp
                )
            } else {
                // The 75dp bottom padding leaves room for the mini player, which is aligned over
                // the list's bottom edge.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 75.dp)
                ) {
                    // Keys are built by AlbumItemKeyFunction from a lambda that returns album.id.
                    // The lazy list requires unique keys, so a repeated id in albums would fail. A
                    // new AlbumItemContent is built for each row and invoked at once with this
                    // item scope and the index, and it receives every shared popup state declared
                    // above.
                    items(
                        albums.size,
                        key = AlbumItemKeyFunction({ _, album -> album.id }, albums),
                        contentType = AlbumItemContentTypeFunction(albums)
                    ) { index ->
                        AlbumItemContent(
                            albums, onAlbumNavigate, uiState.playlistName, playerViewModel, activity,
                            selectedAlbumForPopup, showPopupByLongPress, showPlaylistPickerWindow, isFetchingSongs
                        )(this, index)
                    }
                }
            }
            // Shown while a download fetches the album's tracks
            if (isFetchingSongs.value) {
                // Drawn after the list in the same Box, so it sits over the rows until
                // isFetchingSongs turns false.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.primary)
            }
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Tapping the mini player only sets the sheet-open flag in the view model; the
                // sheet itself is composed at the end of this function with the same view model.
                MiniPlayer(playerViewModel) {
                    playerViewModel.setSheetOpen(true)
                }
            }
        }
    }

    // Long press: add the album to a playlist or download it
    val popupAlbum = selectedAlbumForPopup.value
    // Reading the album once into a local lets the dialog's lambdas smart-cast it as non-null, and
    // the dialog shows only when the flag is set and an album exists.
    if (showPopupByLongPress.value && popupAlbum != null) {
        AlertDialog(
            onDismissRequest = { showPopupByLongPress.value = false },
            containerColor = Color(0xFF1E1E1E),
            title = { Text(popupAlbum.album_name, color = Color.White) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The add option calls PlaylistPickerClickHandler, built from the three shared
                    // states, with the album this dialog shows.
                    Text(
                        stringResource(R.string.album_to_playlist_add),
                        color = Color.LightGray,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { PlaylistPickerClickHandler(selectedAlbumForPopup, showPopupByLongPress, showPlaylistPickerWindow)(popupAlbum) }
                            .padding(vertical = 8.dp)
                    )
                    Text(
                        stringResource(R.string.download),
                        color = Color.LightGray,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The long-press dialog closes before the download handler runs,
                                // so only the fetch spinner stays visible during the fetch.
                                showPopupByLongPress.value = false
                                DownloadAlbumClickHandler(isFetchingSongs, activity)(popupAlbum)
                            }
                            .padding(vertical = 8.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showPopupByLongPress.value = false }, content = singletons.primaryCancelButtonText)
            }
        )
    }

    // The album dialogs share one selected album. The type passed here is 2, the same type the
    // clear call uses, and a null album_file is sent as an empty string.
    if (showPlaylistPickerWindow.value && popupAlbum != null) {
        PopupPlaylistDialog(
            popupAlbum.album_name,
            2,
            popupAlbum.id,
            popupAlbum.album_file ?: "",
            { showPlaylistPickerWindow.value = false },
            {
                // After an add, the picker closes only when the close-on-add preference is true.
                // When the preference was never set, the default true applies and the picker
                // closes; otherwise it stays open for more adds.
                if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) {
                    showPlaylistPickerWindow.value = false
                }
            }
        )
    }

    // The refresh callback is empty, so after a rename the header shows whatever
    // uiState.playlistName then holds.
    if (showRename) {
        RenamePlaylistDialog(
            currentName = uiState.playlistName,
            playlistId = playlistId,
            playerViewModel = playerViewModel,
            onDismissRequest = { showRename = false },
            onPlaylistRenamedRefresh = { }
        )
    }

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
                            // Runs on Dispatchers.IO with the user's uniqueId, this playlist, type
                            // 2 and the current name. The list reloads only when the callback
                            // reports cleared, so after a failed clear the rows stay as they were.
                            deleteAllFromPlaylist(AppController.user.uniqueId, playlistId, 2, { cleared ->
                                if (cleared) loadPlaylistAlbums(playerViewModel, playlistId)
                            }, uiState.playlistName)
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
