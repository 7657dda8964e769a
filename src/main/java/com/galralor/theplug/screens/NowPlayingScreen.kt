package com.galralor.theplug.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.PlayerProgressSlider
import com.galralor.theplug.player.PlayerUiState
import com.galralor.theplug.player.PlayerViewModel

@Composable
fun NowPlayingScreen(viewModel: PlayerViewModel) {
    // Every uiState emission recomposes this screen, and the queue reload above depends on that.
    val state by viewModel.uiState.collectAsState()

    // The queue is re-read from prefs only when currentSongId changes. Other queue edits show up
    // on the next track change. SongListNowPlaying and NowPlayingControls reload it the same way.
    val songList = remember(state.currentSongId) { AppController.prefs.loadSongPlaylist }

    val songCount = songList.size
    // An empty queue sums to 0 and counts 0 songs, so the summary still renders.
    val totalTimeInt = songList.sumOf { it.length }

    // DETERMINE THE SOURCE TYPE (Local vs Stream) FROM THE LIST
    // We check the first song in the list to see if we are playing an offline album or an online mix.
    val firstSong = songList.firstOrNull()
    // The first song alone decides stream versus offline. An empty queue gives "", which is read
    // as offline.
    val url = firstSong?.song_url ?: ""
    val isStream = url.startsWith("http", ignoreCase = true)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // 'currentArtworkUri' provides the background.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f), // Take top third of screen
            contentAlignment = Alignment.TopStart
        ) {
            // Use the artwork URI from the player state
            AsyncImage(
                model = state.currentArtworkUri,
                contentDescription = "Album Backdrop",
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.albumcover_placeholder),
                error = painterResource(R.drawable.theplug_black_splash),
                contentScale = ContentScale.Crop
            )

            // Dimming Gradient
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                            startY = 300f
                        )
                    )
            )
        }

        // Bottom Section: Contains everyting relating to the song queue
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(2f), // Take bottom two thirds
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.Black
        ) {
            // The top Box and this Surface split the height 1:2 by weight.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // SECTION 1: SongName/Artist + songlistSizeSummary + Controls
                // Song Title
                val songSize = if(songCount == 1)"$songCount song" else "$songCount songs"
                // Only the key string passed differs between stream and offline. Both branches
                // format the same total.
                val queueLength = if (isStream) {
                    AppController.formatDurationInt(totalTimeInt, AppController.appContext.getString(R.string.stream_key)).toString()
                } else {
                    AppController.formatDurationInt(totalTimeInt, AppController.appContext.getString(R.string.offline_key)).toString()
                }
                // The summary reads artist, separator, song count, separator, queue length. For
                // example, an artist with 3 songs gives artist + separator + "3 songs" + separator
                // + the formatted total.
                val playerText = state.artist + AppController.appContext.getString(R.string.dot_separator) + songSize + AppController.appContext.getString(R.string.dot_separator) + queueLength
                Text(state.title,
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Artist Name
                Text(
                    playerText,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )

                HorizontalDivider()
                Spacer(modifier = Modifier.height(12.dp))

                // SECTION 2: THE SONGLIST WINDOW
                // Take up the new 'middle' area. The list scrolls within the player boundaries.
                // Songs in the list become clickable and visbly shows what the current track is
                // This composable will launch its own elements if needed such as the AddToPlaylist Popup
                Box(modifier = Modifier.weight(1f)) { SongListNowPlaying(viewModel) }

                // SECTION 3: THE CONTROLS
                // Fixed at bottom
                NowPlayingControls(viewModel, state)
            }
        }
    }

    // Close Button (Floating top left)
    val onCloseSongList: (() -> Unit) = remember(viewModel) { { viewModel.closeSongList() } }
    // Emitted after the Column, so in a stacking parent it draws over the artwork.
    IconButton(
        onClick = onCloseSongList,
        modifier = Modifier
            .padding(start = 8.dp, top = 16.dp),
        content = ComposableSingletonsNowPlayingScreen.backIcon
    )
}

@Composable
fun SongListNowPlaying(playerViewModel: PlayerViewModel, modifier: Modifier = Modifier) {
    val uiState = playerViewModel.uiState.collectAsState()
    val state by uiState
    val context = LocalContext.current
    val findActivity = AppController.getFindActivity(context)
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current

    // loadSongPlaylist returns List<AudioModel>, so the list is safe to iterate.
    val songList = remember(state.currentSongId) { AppController.prefs.loadSongPlaylist }

    // Convert
    val finalRealList = songList.map { AppController.toSong(it) }

    // State for the Add-To-Playlist Dialog
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState
    // The selected song is held apart from the visibility flag. The dialog opens only when both
    // are set, which keeps the !! reads below from meeting null.
    val songToAddState = remember { mutableStateOf<Song?>(null) }
    var songToAdd by songToAddState

    // State for the Album Fullscreen Dialog
    var isAlbumMode by remember { mutableStateOf(false) }
    var pendingAlbum by remember { mutableStateOf<Album?>(null) }

    //  DIALOG (Inside Now Playing)
    if (showAddDialog && songToAdd != null) {
        // A single song is always added from this row, hence a size of 1.
        PopupPlaylistDialog(
            name = songToAdd!!.name,
            typeId = 1,
            itemId = songToAdd!!.id,
            file = songToAdd!!.filename,
            onDismiss = { showAddDialog = false },
            onAdded = {
                val closeDialogOnAdd = AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)
                if (closeDialogOnAdd == true) {
                    // Without the preference the default is true, so the dialog closes after an
                    // add. When it is set false, the dialog stays open for more adds.
                    showAddDialog = false
                }
            }
        )
    }

    // The caller wraps this list in a weighted Box, so the list takes the height left between the
    // header and the controls. Long queues scroll instead of pushing the controls off screen.
    LazyColumn(modifier = modifier) {
        // One row per queued song, keyed by song id; a tap plays the queue from that row, and Add to
        // Playlist sets songToAdd before it opens the dialog.
        items(
            count = finalRealList.size,
            key = SongListKeyLambda({ _, song -> (song as Song).id }, finalRealList),
            contentType = SongListItemLookup(finalRealList)
        ) { index ->
            NowPlayingSongListItemContent(
                finalRealList, playerViewModel, finalRealList, findActivity!!, haptics, scope,
                uiState, songToAddState, showAddDialogState
            )(this, index)
        }
    }

    // Open Album Fullscreen Dialog
    if (isAlbumMode && pendingAlbum != null) {
        Dialog(
            onDismissRequest = remember { { isAlbumMode = false; pendingAlbum = null } },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                // The Actual Screen Mounted on Top
                AlbumSongsScreen(
                    album = pendingAlbum!!,
                    playerViewModel = playerViewModel, // Pass VM for playback control
                    onBackClick = remember { { isAlbumMode = false; pendingAlbum = null } }
                )
            }
        }
    }
}

@Composable
fun NowPlayingControls(viewModel: PlayerViewModel, uiState: PlayerUiState) {
    // LOCAL PROGRESS: Reads directly from the uiState
    val safeDuration = uiState.duration.coerceAtLeast(1)
    // Duration is held at least 1 so a zero duration, such as before a track is ready, cannot
    // divide by zero. Position 30000 with duration 120000 gives 0.25, and a position past the end
    // is clamped to 1.
    val progressPct = (uiState.currentPosition.toFloat() / safeDuration).coerceIn(0f, 1f)

    // CACHE QUEUE FOR BUTTONS: full queue for the shuffle logic.
    // We use 'uiState.currentSongId' as the key. When the song changes, this recomputes.
    val songList = remember(uiState.currentSongId) {
        AppController.prefs.loadSongPlaylist
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // PROGRESS BAR
        val progressNow = AppController.formatDurationLong(uiState.currentPosition)
        val progressMax = AppController.formatDurationLong(uiState.duration)

        // Keyed on uiState so the lambda seeks against the latest duration. Slider 0.5 on a 200000
        // duration seeks to 100000. Duration is not coerced here, so a zero duration always seeks
        // to 0.
        val onProgressChange = remember(uiState, viewModel) { { pct: Float ->
            val seekTarget = (uiState.duration * pct).toLong()
            viewModel.seekTo(seekTarget)
        }}

        // Ensure that the PlayerProgressSlider receives the percentage instead of the value
        PlayerProgressSlider(
            progress = progressPct,
            progressNow = progressNow,
            progressMax = progressMax,
            onValueChange = onProgressChange
        )

        // Controls: [Shuffle] [Prev] [PLAY/PAUSE] [Next] [Loop] (ALWAYS VISIBLE)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SHUFFLE
            val onToggleShuffleEffective = remember(viewModel, songList) { { viewModel.toggleShuffleMode(songList) } }
            IconButton(onClick = onToggleShuffleEffective) {
                Icon(
                    painter = painterResource(R.drawable.ic_shuffle_white),
                    contentDescription = "Shuffle Mode",
                    modifier = Modifier.size(28.dp),
                    // Tint is Primary if the VM confirms the current queue is scrambled
                    tint = if (viewModel.isQueueCurrentlyScrambled()) MaterialTheme.colorScheme.primary else Color.White
                )
            }

            IconButton(onClick = viewModel::previous, content = ComposableSingletonsNowPlayingScreen.skipPreviousIcon)

            IconButton(onClick = viewModel::togglePlayPause, modifier = Modifier.size(64.dp)) {
                Icon(
                    painter = painterResource(if (uiState.isPlaying) R.drawable.outline_pause_circle_24 else R.drawable.outline_play_circle_24),
                    contentDescription = null, modifier = Modifier.fillMaxSize(), tint = Color.White
                )
            }

            IconButton(onClick = viewModel::next, content = ComposableSingletonsNowPlayingScreen.skipNextIcon)

            // LOOP
            IconButton(onClick = remember(viewModel) { { viewModel.toggleRepeatMode() } }) {
                Icon(
                    painter = painterResource(if (uiState.repeatMode == androidx.media3.common.Player.REPEAT_MODE_ONE) R.drawable.ic_repeat_once_white else R.drawable.ic_repeat_white),
                    contentDescription = "Change Repeat Mode",
                    tint = if (uiState.repeatMode != androidx.media3.common.Player.REPEAT_MODE_OFF) MaterialTheme.colorScheme.primary else Color.White
                )
            }
        }
    }
}
