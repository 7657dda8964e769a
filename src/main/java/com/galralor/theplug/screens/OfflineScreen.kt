/*
 * Renders the offline library screen: a header with the viewed album's artwork, a title and an
 * overflow menu, above a panel that lists the offline tracks, with the mini player and the full
 * player sheet from PlayerViewModel. OfflineScreen reads the offline tracks from the view model on
 * each recomposition and copies them into an ArrayList. It passes that one copy to loading,
 * shuffle, refresh, delete and the list, so each action works on the tracks shown in that
 * composition. Loading, artwork, album and artist come from viewModel.uiState, while menu and
 * dialog visibility are kept in local remembered state. OfflineList turns the list into lazily
 * built rows and owns the add-to-playlist dialog state.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Offline
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import kotlinx.coroutines.launch

@Composable
fun OfflineScreen(viewModel: PlayerViewModel) {
    // Collecting as state makes the screen recompose whenever uiState emits, which refreshes the
    // backdrop, the album text, the artist and the loading spinner.
    val state by viewModel.uiState.collectAsState()

    val offlineTracks = viewModel.offlineTracksState
    val size = offlineTracks.size
    // The ArrayList constructor copies the current tracks into a new list on every recomposition;
    // despite the name, the order is the same as offlineTracks.
    val shuffledTracks = java.util.ArrayList(offlineTracks)
    // Total of every track's length, passed to formatDurationInt for the summary line; an empty
    // list gives 0.
    val estimate = shuffledTracks.sumOf { it.length }

    val context = LocalContext.current
    // The null check on delete shows this can be null; in that case confirming a delete only
    // closes the dialog.
    val activity = AppController.getFindActivity(context)
    val menuState = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Null when no dispatcher owner is provided, and then the back button does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Keyed on the count only, so loadSongs runs again when tracks are added or removed, but not
    // when one track is replaced by another and the size stays the same.
    LaunchedEffect(size) { viewModel.loadSongs(shuffledTracks) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weights 1 here and 2 on the Surface below split the column's height: one third for
        // the header and two thirds for the track panel.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AsyncImage(
                model = state.viewedAlbumArtwork,
                contentDescription = "Album Backdrop",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Overlay drawn over the artwork: transparent down to 300 px from the top, then fading
            // to 70% black so the lower part of the art blends into the black panel.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                        startY = 300f
                    )
                )
            )
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp)
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sends the press through the back dispatcher, so it behaves like a system back
                // press and any registered back callbacks run.
                IconButton(
                    onClick = { backDispatcher?.onBackPressed() },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape),
                    content = { ComposableSingletonsOfflineScreen.backIcon() }
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = AppController.appContext.getString(R.string.offline_nav),
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Box(
                modifier = Modifier.statusBarsPadding()
                    .padding(top = 8.dp, end = 8.dp)
                    .align(Alignment.TopEnd),
            ) {
                IconButton(
                    onClick = { menuState.value = true },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) { ComposableSingletonsOfflineScreen.moreOptionsIcon() }

                // Anchored to this Box so it opens at the top-end button; every item sets
                // menuState to false to close it.
                DropdownMenu(
                    expanded = menuState.value,
                    onDismissRequest = { menuState.value = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    DropdownMenuItem(
                        text = { ComposableSingletonsOfflineScreen.shufflePlayText() },
                        onClick = {
                            viewModel.toggleShuffleMode(shuffledTracks)
                            menuState.value = false
                        },
                        leadingIcon = { ComposableSingletonsOfflineScreen.shufflePlayIcon() }
                    )
                    DropdownMenuItem(
                        text = { ComposableSingletonsOfflineScreen.shareText() },
                        onClick = {
                            AppController.shareThePlug(context)
                            menuState.value = false
                        },
                        leadingIcon = { ComposableSingletonsOfflineScreen.shareIcon() }
                    )
                    // Launched in viewModelScope rather than a composition scope, so the refresh
                    // keeps running if this screen leaves composition; it receives the copy of the
                    // tracks captured in this composition.
                    DropdownMenuItem(
                        text = { ComposableSingletonsOfflineScreen.refreshText() },
                        onClick = {
                            viewModel.viewModelScope.launch {
                                loadOfflineSongs(viewModel, shuffledTracks)
                            }
                            menuState.value = false
                        },
                        leadingIcon = { ComposableSingletonsOfflineScreen.refreshIcon() }
                    )
                    DropdownMenuItem(
                        text = { ComposableSingletonsOfflineScreen.settingsText() },
                        onClick = {
                            context.startActivity(Intent(context, SettingsActivity::class.java))
                            menuState.value = false
                        },
                        leadingIcon = { ComposableSingletonsOfflineScreen.settingsIcon() }
                    )
                    // Only closes the menu and opens the confirmation dialog; nothing is deleted
                    // until the confirm button below is pressed.
                    DropdownMenuItem(
                        text = { ComposableSingletonsOfflineScreen.deleteAllText() },
                        onClick = {
                            menuState.value = false
                            showDeleteDialog.value = true
                        },
                        leadingIcon = { ComposableSingletonsOfflineScreen.deleteAllIcon() }
                    )
                }
            }
        }

        if (showDeleteDialog.value) {
            AlertDialog(
                onDismissRequest = { showDeleteDialog.value = false },
                confirmButton = {
                    TextButton({
                        showDeleteDialog.value = false
                        // Without an activity, confirming closes the dialog and deletes nothing.
                        if (activity != null) {
                            viewModel.deleteAllOfflineSongs(activity, shuffledTracks) {
                                // The toast appears only when the callback reports true; a false
                                // result leaves the dialog closed with no message.
                                if (it) AppController.showToastShort("All offline tracks deleted!")
                            }
                        }
                    }) { ComposableSingletonsOfflineScreen.deleteAllButtonText(this) }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog.value = false }) { ComposableSingletonsOfflineScreen.cancelText(this) }
                },
                title = { ComposableSingletonsOfflineScreen.appNameText() },
                text = { ComposableSingletonsOfflineScreen.sureToDeleteText() }
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth().weight(2f),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.Black
        ) {
            // Singular only for exactly one track, so an empty list reads as "0 songs".
            val songsCount = if (size == 1) " song" else " songs"
            val artist = state.viewedArtist
            // The mini player sits in the bottom bar, and tapping it calls setSheetOpen(true) to
            // open the player sheet. Zero content insets stop the Scaffold from adding system bar
            // padding, because the bar already pads itself for the navigation bar.
            Scaffold(
                bottomBar = { Box(modifier = Modifier.navigationBarsPadding()) { MiniPlayer(viewModel) { viewModel.setSheetOpen(true) } } },
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { paddingValues ->
                Column(
                    modifier = Modifier.padding(paddingValues).padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(state.viewedAlbum, color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleLarge)
                    // Joins the count, the formatted total duration and state.viewedArtist with
                    // the dot separator string; for example, three tracks start the line with "3
                    // songs", followed by the separator and the duration formatted from estimate.
                    Text(
                        "$size$songsCount" + AppController.appContext.getString(R.string.dot_separator) + AppController.formatDurationInt(estimate, AppController.appContext.getString(R.string.offline_key)) + AppController.appContext.getString(R.string.dot_separator) + artist,
                        color = Color.Gray, overflow = TextOverflow.Ellipsis,
                        maxLines = 1, style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    HorizontalDivider(color = Color.DarkGray)
                    Spacer(modifier = Modifier.height(12.dp))

                    // While loading, the spinner takes the place of the whole list, including the
                    // empty-list message.
                    if (state.isLoading) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                            CircularProgressIndicator(color = Color.Gray, strokeWidth = 3.dp)
                        }
                    } else {
                        OfflineList(viewModel, shuffledTracks, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
    // Placed after the Column at the top level of this composable, outside the weighted layout, so
    // neither panel limits the sheet.
    MusicPlayerBottomSheet(viewModel)
}

/**
 * Offline track rows. A tap plays the track within the offline queue, and the heart or the Add to
 * Playlist item opens playlist options.
 */
@Composable
fun OfflineList(viewModel: PlayerViewModel, songArrayList: ArrayList<Offline>, modifier: Modifier = Modifier) {
    // Held as a State object rather than delegated, so each row receives it without this
    // composable reading its value.
    val state = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val activity = AppController.getFindActivity(context)
    val haptics = LocalHapticFeedback.current
    val playlistMenuNav = remember { mutableStateOf(false) }
    val selectedAudio = remember { mutableStateOf<AudioModel?>(null) }
    // The dialog needs both values: a row sets selectedAudio and raises playlistMenuNav.
    // Dismissing clears only the flag, so the last selection stays until another replaces it.
    if (playlistMenuNav.value && selectedAudio.value != null) {
        // After an add, the dialog closes only when the close-on-add preference is on, and it
        // defaults to true; otherwise it stays open for more adds.
        PopupPlaylistDialog(
            selectedAudio.value!!.name, 1,
            selectedAudio.value!!.id, selectedAudio.value!!.filename,
            onDismiss = { playlistMenuNav.value = false },
            onAdded = { if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) playlistMenuNav.value = false }
        )
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Checks the list passed in, so the message appears whenever the copy built by
        // OfflineScreen has no tracks.
        if (songArrayList.isEmpty()) {
            Column(
                modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("📭", style = MaterialTheme.typography.displayMedium, modifier = Modifier.padding(bottom = 8.dp))
                Text("No Offline Songs Found", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = Color.White)
                Spacer(modifier = Modifier.height(4.dp))
                Text("Long press on any song to make it available offline.", color = Color.Gray, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Each row's key is its track's filename as a string, and LazyColumn keys must be
                // unique among the shown tracks.
                items(
                    count = songArrayList.size,
                    key = ItemKeyFunction({ _, song -> (song as Offline).filename.toString() }, songArrayList),
                    contentType = ItemContentType(songArrayList)
                ) { index ->
                    ItemContent(songArrayList, viewModel, songArrayList, activity, haptics, state, selectedAudio, playlistMenuNav)(this, index)
                }
            }
        }
    }
}

