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

/**
 * Offline tracks screen. The artwork header takes one third of the height and the track list takes
 * two thirds. The player bottom sheet is drawn last, so it sits over both.
 */
@Composable
fun OfflineScreen(viewModel: PlayerViewModel) {
    val state by viewModel.uiState.collectAsState()

    val offlineTracks = viewModel.offlineTracksState
    val size = offlineTracks.size
    // A fresh copy of the offline tracks is made on every recomposition, in the same order as the
    // source. Loading, shuffling, deleting and the list all use this copy.
    val shuffledTracks = java.util.ArrayList(offlineTracks)
    // The total of every track's length feeds the duration in the subtitle. An empty list gives 0.
    val estimate = shuffledTracks.sumOf { it.length }

    val context = LocalContext.current
    val activity = AppController.getFindActivity(context)
    val menuState = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Keyed on the track count only, so songs are reloaded when tracks are added or removed, but
    // not when the same number of tracks are swapped for others. The list it loads is the copy
    // from the composition in which the count changed.
    LaunchedEffect(size) { viewModel.loadSongs(shuffledTracks) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AsyncImage(
                model = state.viewedAlbumArtwork,
                contentDescription = "Album Backdrop",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The overlay stays transparent down to y = 300 px, then darkens toward 70% black so
            // the title and buttons stay readable over bright artwork.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                        startY = 300f
                    )
                )
            )
            // Status bar padding keeps the back button and title below the system bar while the
            // artwork runs behind it.
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp)
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { backDispatcher?.onBackPressed() },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape),
                    content = { OfflineBackIcon() }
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
            // The more button sits in its own end-aligned box so the dropdown opens anchored to it
            // rather than to the title row.
            Box(
                modifier = Modifier.statusBarsPadding()
                    .padding(top = 8.dp, end = 8.dp)
                    .align(Alignment.TopEnd),
            ) {
                IconButton(
                    onClick = { menuState.value = true },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) { OfflineMoreIcon() }

                DropdownMenu(
                    expanded = menuState.value,
                    onDismissRequest = { menuState.value = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    DropdownMenuItem(
                        text = { shuffleText() },
                        onClick = {
                            viewModel.toggleShuffleMode(shuffledTracks)
                            menuState.value = false
                        },
                        leadingIcon = { shuffleIcon() }
                    )
                    DropdownMenuItem(
                        text = { shareText() },
                        onClick = {
                            AppController.shareThePlug(context)
                            menuState.value = false
                        },
                        leadingIcon = { shareIcon() }
                    )
                    DropdownMenuItem(
                        text = { menuItemText3() },
                        onClick = {
                            viewModel.viewModelScope.launch {
                                offlineMenuAction(viewModel, shuffledTracks)
                            }
                            menuState.value = false
                        },
                        leadingIcon = { menuItemIcon3() }
                    )
                    DropdownMenuItem(
                        text = { menuItemText4() },
                        onClick = {
                            context.startActivity(Intent(context, SettingsActivity::class.java))
                            menuState.value = false
                        },
                        leadingIcon = { menuItemIcon4() }
                    )
                    // The menu is closed before the delete confirmation opens, so the two never
                    // show together.
                    DropdownMenuItem(
                        text = { menuItemText5() },
                        onClick = {
                            menuState.value = false
                            showDeleteDialog.value = true
                        },
                        leadingIcon = { menuItemIcon5() }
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
                        // With no activity found from the context, the dialog still closes but
                        // nothing is deleted and no message is shown. The toast appears only when
                        // the deletion reports success.
                        if (activity != null) {
                            viewModel.deleteAllOfflineSongs(activity, shuffledTracks) {
                                if (it) AppController.showToastShort("All offline tracks deleted!")
                            }
                        }
                    }) { OfflineConfirmLabel() }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog.value = false }) { OfflineCancelLabel() }
                },
                title = { OfflineDialogTitle() },
                text = { OfflineDialogText() }
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth().weight(2f),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.Black
        ) {
            // Only a count of exactly 1 is singular. Zero reads "0 songs".
            val songsCount = if (size == 1) " song" else " songs"
            val artist = state.viewedArtist
            // Zero content insets stop the scaffold from adding system bar padding a second time.
            // Only the mini player takes navigation bar padding.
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
                    // Builds, for example, "12 songs", then a separator, the formatted total
                    // duration, another separator and the artist name, all cut to one line.
                    Text(
                        "$size$songsCount" + AppController.appContext.getString(R.string.dot_separator) + AppController.formatDurationInt(estimate, AppController.appContext.getString(R.string.offline_key)) + AppController.appContext.getString(R.string.dot_separator) + artist,
                        color = Color.Gray, overflow = TextOverflow.Ellipsis,
                        maxLines = 1, style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    HorizontalDivider(color = Color.DarkGray)
                    Spacer(modifier = Modifier.height(12.dp))

                    // The list is replaced by a spinner while loading, even when tracks are
                    // already present.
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
    MusicPlayerBottomSheet(viewModel)
}

/**
 * Offline track rows. A tap plays the track within the offline queue, and a long press opens
 * playlist options.
 */
@Composable
fun OfflineList(viewModel: PlayerViewModel, songArrayList: ArrayList<Offline>, modifier: Modifier = Modifier) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val activity = AppController.getFindActivity(context)
    val haptics = LocalHapticFeedback.current
    val playlistMenuNav = remember { mutableStateOf(false) }
    val selectedAudio = remember { mutableStateOf<AudioModel?>(null) }
    // Both the flag and a selected song are required, which is why the non-null assertions below
    // cannot fail.
    if (playlistMenuNav.value && selectedAudio.value != null) {
        PopupPlaylistDialog(
            selectedAudio.value!!.name, 1,
            selectedAudio.value!!.id, selectedAudio.value!!.filename,
            onDismiss = { playlistMenuNav.value = false },
            onAdded = { if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) playlistMenuNav.value = false }
        )
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An empty list shows a hint instead of an empty scrolling column.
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
                itemsIndexed(
                    items = songArrayList
                ) { _, song ->
                    val albumName = song.album
                    // A tap rebuilds the models from the whole offline list, so playback queues
                    // every offline track. If the tapped id is not found, it starts from the first
                    // model. A long press first stores the selected model so the popup has a song
                    // to act on. In offline mode it only shows a message and opens no dialog.
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .padding(vertical = 4.dp).semantics { contentDescription = AppController.appContext.getString(R.string.cd_song_offline) }
                            .combinedClickable(
                                onClick = {
                                    val list = AppController.getModels(songArrayList, true, null)
                                    val selectedSong = spotifyFind(list, song.id) ?: list.first()
                                    viewModel.playSong(models = list, song = selectedSong, albumName = albumName, fromOfflineTab = true)
                                },
                                onLongClick = {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    AppController.vibrate(100, 255, false)
                                    setSelectedModel(selectedAudio, AppController.getModels(AudioModel(id = song.id, filename = song.filename, name = song.name, album = song.album, artist = song.artist, path = song.path), false)[0])
                                    if (viewModel.offlineMode) viewModel.triggerPulse("Offline Mode tracks cannot be added to playlists")
                                    else {
                                        // A song that is in no playlist opens the add-to-playlist
                                        // dialog directly. A song already in at least one playlist
                                        // opens the playlist popup instead.
                                        if (AppController.getPlaylistCount(activity, song.filename) == 0) viewModel.showPlaylistDialog(
                                            PlaylistDialogInput.Add(
                                                selected = setOf(AppController.tagAudioModels(listOf(song.toAudio()), 1).first()),
                                                songCount = 1
                                            )
                                        ) {
                                            // After adding, the dialog closes under the same
                                            // close-on-add preference, which also defaults to
                                            // true.
                                            viewModel.addSongsToPlaylistWithSelection(this.selected, it)
                                            if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) viewModel.dismissPlaylistDialog()
                                        }
                                        else playlistMenuNav.value = true
                                    }
                                },
                                onLongClickLabel = AppController.appContext.getString(R.string.cd_options_for, song.name)
                            ).padding(6.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(song.artwork, "Album Art", Modifier.clip(RoundedCornerShape(8.dp)).size(45.dp), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // The row whose path matches the current playback path is shown in
                            // bold and gets the playing indicator.
                            Text(song.name, color = Color.White, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodyMedium, fontWeight = if (state.currentPath == song.path) FontWeight.Bold else FontWeight.Normal)
                            Text(song.artist, color = Color.Gray, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(12.dp))
                        if (state.currentPath == song.path) CurrentlyPlayingIndicator(Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

/**
 * Writes the chosen model into the remembered state that gates the playlist popup.
 */
private fun setSelectedModel(state: MutableState<AudioModel?>, model: AudioModel) { state.value = model }
