/*
 * Shows one album's page: artwork across the top third, then a header with the artist, song count
 * and total length, then a song list in the lower two thirds, with a mini player and the full
 * player sheet. Both composables read the songs from PlayerViewModel's uiState. AlbumSongsScreen
 * runs fetchAlbumSongs when the album id changes and again from the Refresh menu item, and
 * SongList shows whatever songRemote holds at each recomposition. Menu actions pass the current
 * songs to the view model for shuffle, or to AppController for download and share, or open a
 * playlist dialog. Dialog visibility is kept in remembered local state, so it resets when the
 * screen leaves composition.
 */
package com.galralor.theplug.screens

import android.content.Intent
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewModelScope
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.dialog.AlbumDetailDialog
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch

/**
 * Builds the page for the given album: the title, artist and artwork come from uiState
 * (viewedAlbum, viewedArtist, viewedAlbumArtwork), while the Album argument supplies the id, file
 * name and detail-dialog fields; onBackClick is wired only to the back button.
 */
@Composable
fun AlbumSongsScreen(
    album: Album,
    playerViewModel: PlayerViewModel,
    onBackClick: () -> Unit
) {
    val uiState by playerViewModel.uiState.collectAsState() // Observe UI State
    // AUDIO CALCULATION: Calculate count/length from the actual list, not the Album object
    val songCount = uiState.songRemote.size
    // Summed as Int milliseconds on each recomposition; three tracks of 180000, 200000 and 220000
    // ms give 600000, which is ten minutes, and an empty list gives 0.
    var totalLengthInMilli = 0
    uiState.songRemote.forEach { totalLengthInMilli += it.length }
    val context = LocalContext.current
    // The cast requires the screen to be hosted in a ComponentActivity and throws
    // ClassCastException otherwise; the activity is passed to the detail dialog and to the
    // download calls.
    val activity = context as androidx.activity.ComponentActivity

    // AUDIO STREAM: Fetch specific album songs
    LaunchedEffect(album.id) {
        // Keyed on album.id, so the fetch restarts, cancelling any previous run, only when a
        // different album is shown and not on every recomposition.
        fetchAlbumSongs(playerViewModel, album)
    }

    // These flags are held with remember, so they survive recomposition but are lost when the
    // screen leaves composition; selectedAlbum gates both the playlist dialog and the download
    // dialog.
    var showPlaylistDialog by remember { mutableStateOf(false) }
    var selectedAlbum by remember { mutableStateOf<Album?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showAlbumDetail by remember { mutableStateOf(false) }
    var isDownloadingSongs by remember { mutableStateOf(false) }
    var showDownloadDialog by remember { mutableStateOf(false) }

    // Prepare list for playback actions
    val songsList = ArrayList<Song>(uiState.songRemote)
    // The ZIP link is the base songs URL with album_file appended directly.
    val albumZipUrl = Constant.baseSongsUrl + album.album_file
    // Each match of the Constant.urlSpace pattern is replaced with %20, so a file name containing
    // spaces still forms a URL for the ZIP download.
    val encodedUrl = Constant.urlSpace.replace(albumZipUrl, "%20")

    // Both checks are needed because the dialog's arguments dereference selectedAlbum with !!;
    // album_file falls back to an empty string when it is null.
    if (showPlaylistDialog && selectedAlbum != null) {
        PopupPlaylistDialog(
            selectedAlbum!!.album_name,
            2,
            selectedAlbum!!.id,
            selectedAlbum!!.album_file ?: "",
            {
                // Dismissal hides the dialog and also clears the album it was opened for.
                showPlaylistDialog = false;selectedAlbum = null
            },
            {   val closeDialog = AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)
                // The preference defaults to true when unset, so after an add the dialog closes
                // unless that setting was turned off; otherwise it stays open for further adds.
                if(closeDialog) {
                    showPlaylistDialog = false; selectedAlbum = null
                }
            }
        )
    }

    // The two children split the height 1:2 by weight; on a 900 dp column the artwork box gets 300
    // dp and the song surface 600 dp.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)) {
            // The ImageView is created once, and update runs again when viewedAlbumArtwork
            // changes; Picasso shows the placeholder while loading and the launcher icon if the
            // load fails.
            AndroidView(factory = { ctx ->
                ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            }, modifier = Modifier.fillMaxSize(), update = { imageView ->
                Picasso
                    .get()
                    .load(uiState.viewedAlbumArtwork)
                    .placeholder(R.drawable.albumcover_placeholder)
                    .error(R.mipmap.ic_launcher)
                    .into(imageView)
            })

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.0f)),
                            startY = 300f
                        )
                    )
            )

            // statusBarsPadding moves the button below the status bar inset, and the 30% black
            // circle keeps the icon readable over the artwork.
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 8.dp, top = 8.dp)
                    .align(Alignment.TopStart)
                    .background(
                        Color.Black.copy(alpha = 0.3f), CircleShape),
                content = ComposableSingletonsAlbumSongsScreen.backIcon
            )

            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 8.dp, end = 8.dp)
                    .align(Alignment.TopEnd)
            ) {
                IconButton(
                    onClick = { showMenu = true },
                    modifier = Modifier.background(
                        Color.Black.copy(alpha = 0.3f), CircleShape),
                    content = ComposableSingletonsAlbumSongsScreen.moreOptionsIcon
                )

                // showMenu controls whether the menu is expanded; each item below sets it to false
                // after its action, so the menu closes.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.albumInfoText,
                        onClick = {
                            showAlbumDetail = true; showMenu = false
                        },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.albumInfoIcon)
                    // Shuffle passes the copied songsList, not uiState's own list, to the view
                    // model.
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.shufflePlayText, onClick = {
                        playerViewModel.toggleShuffleMode(songsList)
                        showMenu = false
                    },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.shufflePlayIcon)
                    // DOWNLOAD: Opens dialog options
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.downloadAlbumText,
                        onClick = {
                            selectedAlbum = album; showDownloadDialog = true; showMenu = false
                        },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.downloadAlbumIcon)

                    // Opening the playlist dialog also clears showDownloadDialog, so this item
                    // never leaves both album dialogs showing at once, even though they share
                    // selectedAlbum.
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.addToPlaylistText,
                        onClick = {
                            selectedAlbum = album; showPlaylistDialog = true; showDownloadDialog = false; showMenu = false
                        },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.addToPlaylistIcon)

                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.shareText, onClick = {
                        AppController.shareThePlug(context); showMenu = false
                    },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.shareIcon)
                    // Refresh runs the fetch in viewModelScope rather than a composition scope, so
                    // it keeps running even if this screen leaves composition.
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.refreshText, onClick = {
                        playerViewModel.viewModelScope.launch { fetchAlbumSongs(playerViewModel, album) }
                        showMenu = false
                    },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.refreshIcon)
                    DropdownMenuItem(text = ComposableSingletonsAlbumSongsScreen.settingsText,
                        onClick = {
                            context.startActivity(
                                Intent(
                                    context,
                                    SettingsActivity::class.java
                                )
                            ); showMenu = false
                        },
                        leadingIcon = ComposableSingletonsAlbumSongsScreen.settingsIcon)
                }
            }

            // The detail dialog takes the artwork from uiState and its other fields from the Album
            // argument; its close callback resets the flag.
            if (showAlbumDetail) {
                AlbumDetailDialog(album.album_name, album.album_artist_name,
                    uiState.viewedAlbumArtwork.toString(), album.year, album.genre_name,
                    album.album_length, activity) { showAlbumDetail = false }
            }

            // Shown over the artwork while the track list is fetched for a per-track download; the
            // Tracks option sets the flag and both of its callbacks clear it.
            if (isDownloadingSongs) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 3.dp
                )
            }

            // --- DOWNLOAD OPTIONS DIALOG ---
            if (showDownloadDialog && selectedAlbum != null) {
                // Both options close this dialog first. The ZIP option downloads at once from
                // encodedUrl using the songs already on screen, while the Tracks option fetches
                // the album's list again and downloads using that result.
                AlertDialog(
                    onDismissRequest = { showDownloadDialog = false },
                    containerColor = Color(0xFF1E1E1E),
                    title = {
                        Text(selectedAlbum!!.album_name, color = Color.White)
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Option 1: Download Zip
                            Text(
                                text = "Download Album Zip",
                                color = Color.LightGray,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        showDownloadDialog = false
                                        // Pass "ZIP" mode
                                        AppController.downloadAlbum(
                                            activity,
                                            encodedUrl,
                                            songsList,
                                            "ZIP"
                                        )
                                    }
                                    .padding(vertical = 8.dp)
                            )

                            // Option 2: Download Songs (Individual Files)
                            Text(
                                text = "Download Album Tracks",
                                color = Color.LightGray,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        showDownloadDialog = false

                                        // 1. Generate the URL for the individual files: the songs
                                        // URL, under which each track's own filename lies
                                        val url = Constant.baseSongsUrl.toString()
                                        // The base URL gets the same %20 replacement as the ZIP
                                        // link, but no album file is appended to it.
                                        val individualFilesUrl = Constant.urlSpace.replace(url, "%20")

                                        // 2. Fetch the list AND download files directly
                                        isDownloadingSongs = true
                                        // The list is requested by the album id as a string.
                                        // isDownloadingSongs is cleared on both success and
                                        // failure, so the spinner cannot stay up, and the download
                                        // uses remoteSongs from this call rather than uiState's
                                        // songs.
                                        AppController.fetchAlbumSongList(
                                            selectedAlbum!!.id.toString(),
                                            onSuccess = { remoteSongs ->
                                                isDownloadingSongs = false
                                                // 3. download Tracks to device
                                                AppController.downloadAlbum(
                                                    activity,
                                                    individualFilesUrl,
                                                    remoteSongs,
                                                    "TRACK_LIST"
                                                )
                                            },
                                            onFailure = { isDownloadingSongs = false }
                                        )
                                    }
                                    .padding(vertical = 8.dp)
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = { showDownloadDialog = false }, content = ComposableSingletonsAlbumSongsScreen.cancelButtonText)
                    }
                )
            }
        }

        Surface(modifier = Modifier
            .fillMaxWidth()
            .weight(2f),
            shape = RoundedCornerShape(topStart = 24.dp,
                topEnd = 24.dp),
            color = Color.Black) {
            // Uses the singular only for exactly one: 1 gives "1 song", 0 gives "0 songs", 12
            // gives "12 songs".
            val countText = if (songCount == 1) "$songCount song" else "$songCount songs"
            // Joins the artist, the count text and the formatted total length, with the
            // dot_separator resource between each; formatDurationInt receives the millisecond sum
            // and the stream_key resource string.
            val infoText = "${uiState.viewedArtist}${AppController.appContext.getString(R.string.dot_separator)}$countText${AppController.appContext.getString(R.string.dot_separator)}${AppController.formatDurationInt(totalLengthInMilli,AppController.appContext.getString(R.string.stream_key))}"
            Column(modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .navigationBarsPadding()) {
                Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                    // The title comes from uiState.viewedAlbum, not album.album_name, and is cut
                    // to two lines with an ellipsis.
                    Text(text = uiState.viewedAlbum,
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
                Box(modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text(text = infoText,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(modifier = Modifier.height(5.dp))
                HorizontalDivider(color = Color.DarkGray)
                Spacer(modifier = Modifier.height(5.dp))
                Box(modifier = Modifier.fillMaxSize()) {
                    // While isLoading is true, a spinner at the top replaces the list. Otherwise
                    // SongList is drawn with 75 dp of bottom padding so its last rows can scroll
                    // clear of the MiniPlayer, which is laid over the bottom of the same Box.
                    if (uiState.isLoading) {
                        Box(modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopCenter) {
                            CircularProgressIndicator(color = Color.Gray, strokeWidth = 3.dp)
                        }
                    } else {
                        // Use the SongList composable
                        SongList(viewModel = playerViewModel,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 75.dp))
                    }
                    Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                        MiniPlayer(playerViewModel) {
                            // Tapping the mini player asks the view model to open the full player
                            // sheet.
                            playerViewModel.setSheetOpen(true)
                        }
                    }
                }
            }
        }
    }
    // Emitted after the Column, outside the 1:2 weighted layout, so its size is not tied to either
    // section.
    MusicPlayerBottomSheet(playerViewModel)
}

/**
 * Lists the songs from uiState.songRemote in a lazy column and owns the per-song add-to-playlist
 * dialog; it reads the same view model as the album screen, so a refetch there redraws this list.
 */
@Composable
fun SongList(
    viewModel: PlayerViewModel,
    modifier: Modifier = Modifier
) {
    // Held as a State object rather than a delegated value, because the object itself is passed
    // down to each row's content.
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Same ComponentActivity cast as the album screen, with the same requirement on the host.
    val activity = context as androidx.activity.ComponentActivity
    // The scope is tied to SongList's composition, so work still running is cancelled when the
    // list leaves the screen.
    val currentCoroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current

    // A copy of the list is passed to playSong, so the player's queue does not share this list
    // instance.
    val songsList = ArrayList<Song>(uiState.value.songRemote)

    // State for the Playlist Dialog
    val showPlaylistPopup = remember { mutableStateOf(false) }
    // The song the playlist dialog is shown for; the dialog appears only while both this and
    // showPlaylistPopup are set.
    val currentSong = remember { mutableStateOf<Song?>(null) }

    if (showPlaylistPopup.value && currentSong.value != null) {
        PopupPlaylistDialog(
            currentSong.value!!.name,
            1,
            currentSong.value!!.id,
            currentSong.value!!.filename,
            {
                // Dismissal resets only the flag; currentSong keeps its value until it is
                // replaced.
                showPlaylistPopup.value = false
            },
            {
                // Same close-on-add preference as the album dialog, also defaulting to true when
                // unset.
                val closeDialog = AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)
                if(closeDialog) {
                    showPlaylistPopup.value = false
                }
            }
        )
    }

    LazyColumn(
        modifier = modifier
    ) {
        // Read inside the LazyColumn content so that the item count and keys follow the current
        // songRemote.
        val songs = uiState.value.songRemote
        // The key lambda yields each song's id, so rows keep their identity when the list changes;
        // LazyColumn requires keys to be unique, so two songs with the same id in the list cause
        // an exception.
        items(
            songs.size,
            key = SongListKey({ _, song -> song.id }, songs),
            contentType = SongListContentType(songs)
        ) { index ->
            SongListItemContent(songs, viewModel, songsList, activity, haptic, currentCoroutineScope, uiState, currentSong, showPlaylistPopup)(this, index)
        }
    }
}
