/*
 * Shows one artist's albums under a header with the artist's photo, name, a back button and an
 * overflow menu, with the list filling the lower two thirds of the screen. The shared
 * PlayerViewModel is the hub: the screen asks it to load albums for the artist id, then renders
 * its uiState loading flag and its albumsFlow list, and the mini-player and bottom sheet both use
 * it for playback. ArtistAlbumsList receives the albums and keeps its own dialog state. A
 * long-press-style options dialog per album leads either to the playlist picker or to a track
 * download, each driven by small remembered flags that open, close and reset one another.
 */
package com.galralor.theplug.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import kotlinx.coroutines.launch

@Composable
fun ArtistAlbumsScreen(
    albumArtistID: Int,
    albumArtistName: String?,
    onAlbumNavigate: (Album) -> Unit,
    viewModel: PlayerViewModel,
    onBackClick: () -> Unit
) {
    // Both flows are collected as Compose state, so any new emission from the view model
    // recomposes the screen; the loading flag and the album list update independently.
    val uiState by viewModel.uiState.collectAsState()
    val albums by viewModel.albumsFlow.collectAsState()
    val context = LocalContext.current

    // Keyed on albumArtistID, so the load runs once when the screen enters composition and again
    // only if the id changes, not on every recomposition.
    LaunchedEffect(albumArtistID) {
        loadArtistAlbums(viewModel, albumArtistID)
    }

    // The image address is base URL plus id plus ".jpg", e.g. id 42 gives baseArtistImageUrl
    // followed by "42.jpg", and every urlSpace match in that whole string becomes "%20" before
    // Coil fetches it.
    val artistImageUrl = Constant.urlSpace.replace(
        Constant.baseArtistImageUrl + albumArtistID + ".jpg",
        "%20"
    )
    // Destructured into value and setter; reading the value here makes the dropdown recompose
    // whenever the setter flips it.
    val (menuOpen, setMenuOpen) = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Weight 1f here against 2f on the Surface below splits the column height one third
        // header, two thirds list.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AsyncImage(
                model = artistImageUrl,
                contentDescription = "Artist Image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Starting the fade at y = 300 px keeps the top of the photo clear and darkens its
            // lower part toward the black list below.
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
            // The 48 dp end padding keeps the title row out from under the menu button that sits
            // at TopEnd in the same Box.
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 48.dp)
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Falls back to "Unknown Artist" when no name is passed; weight plus one line and
                // ellipsis keeps long names from pushing the row wider.
                Text(
                    albumArtistName ?: "Unknown Artist",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // The DropdownMenu is placed inside this Box so it anchors to the menu button rather
            // than to the whole header.
            Box(modifier = Modifier.statusBarsPadding().padding(top = 8.dp, end = 8.dp).align(Alignment.TopEnd)) {
                IconButton(
                    onClick = { setMenuOpen(true) },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    Icon(Icons.Default.MoreVert, "Menu", tint = Color.White)
                }

                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { setMenuOpen(false) },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    // This item only closes the menu; it starts no search.
                    DropdownMenuItem(
                        text = { Text("Search", color = Color.LightGray) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                tint = Color.LightGray
                            )
                        },
                        onClick = {
                            setMenuOpen(false)
                        }
                    )

                    DropdownMenuItem(
                        text = { Text("Share App", color = Color.LightGray) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Share,
                                contentDescription = null,
                                tint = Color.LightGray
                            )
                        },
                        onClick = {
                            AppController.shareThePlug(context)
                            setMenuOpen(false)
                        }
                    )

                    // Reloading goes through the same helper as the initial LaunchedEffect, so the
                    // list and loading flag come back through the view model flows.
                    DropdownMenuItem(
                        text = { Text("Refresh Albums", color = Color.LightGray) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = null,
                                tint = Color.LightGray
                            )
                        },
                        onClick = {
                            // Refresh albums for this artist
                            viewModel.viewModelScope.launch {
                                // Launched in viewModelScope rather than a composition scope, so
                                // the reload keeps running even if this screen leaves composition
                                // first.
                                loadArtistAlbums(viewModel, albumArtistID)
                            }
                            setMenuOpen(false)
                        }
                    )

                    DropdownMenuItem(
                        text = { Text("Settings", color = Color.LightGray) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Settings,
                                contentDescription = null,
                                tint = Color.LightGray
                            )
                        },
                        onClick = {
                            val intent = Intent(context, SettingsActivity::class.java)
                            context.startActivity(intent)
                            setMenuOpen(false)
                        }
                    )
                }



            }
        }

        Surface(modifier = Modifier.fillMaxWidth().weight(2f), shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), color = Color.Black) {
            Column(modifier = Modifier.fillMaxSize().background(Color.Black).navigationBarsPadding()) {
                Spacer(modifier = Modifier.height(12.dp))

                // While loading, only the spinner is shown, so the list and mini-player disappear
                // until uiState reports loading is done.
                if (uiState.isLoading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        CircularProgressIndicator(color = Color.Gray, strokeWidth = 3.dp)
                    }
                } else {

                    Box(modifier = Modifier.fillMaxSize()) {
                        // Album list + downloading spinner
                        ArtistAlbumsList(
                            albumsList = albums,
                            onAlbumNavigate = onAlbumNavigate,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 64.dp) // leave space for mini-player
                        )

                        // MiniPlayer overlay at bottom
                        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                            // Clicking the mini-player only flips the view model's sheet flag; the
                            // sheet itself is the MusicPlayerBottomSheet emitted at the end of
                            // this function.
                            MiniPlayer(model = viewModel, onClicked = {
                                    viewModel.setSheetOpen(true)

                            })
                        }
                    }


                }
            }
        }
    }

    // Given the same view model whose setSheetOpen the mini-player calls, so it can react to that
    // flag.
    MusicPlayerBottomSheet(model = viewModel)
}

/**
 * Lists albums and owns the per-album options dialog, the playlist dialog and the download
 * spinner, all through remembered state holders shared with each row.
 */
@Composable
fun ArtistAlbumsList(
    albumsList: List<Album>,
    onAlbumNavigate: (Album) -> Unit,
    modifier: Modifier = Modifier
) {

    val context = LocalContext.current
    // The context must resolve to an activity; if getFindActivity returns null, the !! throws here
    // during composition.
    val activity = AppController.getFindActivity(context)!!
    val haptic = LocalHapticFeedback.current

    // These four holders are passed by reference to every row, so a row and the dialogs below read
    // and write the same state; the dialogs are the ones that reset it.
    val showAlbumOptions = remember { mutableStateOf(false) }
    val selectedAlbum = remember { mutableStateOf<Album?>(null) }
    val showPlaylistDialog = remember { mutableStateOf(false) }
    val isDownloading = remember { mutableStateOf(false) }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys come from album.id, and LazyColumn requires keys to be unique, so two albums
            // with the same id in one list would fail.
            items(
                albumsList.size,
                key = ArtistAlbumsListKeyFunction({ _, album -> album.id }, albumsList),
                contentType = ArtistAlbumsListContentTypeFunction(albumsList)
            ) { index ->
                ArtistAlbumsListItemContent(albumsList, onAlbumNavigate, haptic, activity, selectedAlbum, showAlbumOptions, showPlaylistDialog, isDownloading)(this, index)
            }
        }

        // Overlay spinner
        if (isDownloading.value) {
            // Shown over the list while the track list for a download is being fetched; the fetch
            // callbacks clear it.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center),
                color = MaterialTheme.colorScheme.primary
            )
        }


        // Requires both the flag and a selected album, so a stale true flag with no selection
        // shows nothing.
        if (showAlbumOptions.value && selectedAlbum.value != null) {
            // Dismissing or pressing the confirm button only hides this dialog; selectedAlbum
            // stays set.
            AlertDialog(
                onDismissRequest = { showAlbumOptions.value = false },
                confirmButton = {
                    TextButton(onClick = { showAlbumOptions.value = false }, content = ComposableSingletonsArtistAlbumsScreen.cancelButtonText)
                },
                title = {
                    Text(
                        text = selectedAlbum.value?.album_name ?: "Album Options",
                        color = Color.White
                    )
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Hiding the options and showing the playlist dialog in one click hands
                        // over the same selectedAlbum, which the playlist dialog needs.
                        Text(
                            text = "Add Album to Playlist",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    showAlbumOptions.value = false
                                    showPlaylistDialog.value = true
                                }
                                .padding(vertical = 8.dp),
                            color = Color.LightGray
                        )
                        // Download takes two steps: fetch the album's song list by id, then pass
                        // it with the songs base address to downloadAlbum.
                        Text(
                            text = "Download Album Tracks",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The options dialog closes first, so the spinner below is
                                    // what shows progress during the fetch.
                                    showAlbumOptions.value = false

                                    // The tracks lie under baseSongsUrl, each by its own
                                    // filename; every match of Constant.urlSpace is replaced by
                                    // "%20".
                                    val albumFile = Constant.baseSongsUrl.toString()
                                    // The address is built from baseSongsUrl alone, with no album
                                    // part; the per-track names come from the fetched song list.
                                    val url = Constant.urlSpace.replace(albumFile, "%20")
                                    // Set before the request starts; both the success and failure
                                    // callbacks set it back to false, so the spinner never stays
                                    // after the request ends.
                                    isDownloading.value = true

                                    // The !! holds because this click handler is only reachable
                                    // while the dialog shows, which requires a selected album.
                                    AppController.fetchAlbumSongList(selectedAlbum.value!!.id.toString(), onSuccess = { parsedSongList ->
                                        isDownloading.value = false
                                        AppController.downloadAlbum(activity, url, parsedSongList, "TRACK_LIST")
                                    }, onFailure = {
                                        isDownloading.value = false
                                    });
                                }
                                .padding(vertical = 8.dp),
                            color = Color.LightGray
                        )
                    }
                },
                containerColor = Color(0xFF1E1E1E)
            )
        }

        // Shown when the add-to-playlist option set the flag and the album is still selected;
        // clearing selectedAlbum alone also hides it.
        if (showPlaylistDialog.value && selectedAlbum.value != null) {
            // typeId 2 is passed with the album id as itemId; a null album_file is sent as an
            // empty string.
            PopupPlaylistDialog(
                name = selectedAlbum.value!!.album_name,
                typeId = 2,
                itemId = selectedAlbum.value!!.id,
                file = selectedAlbum.value!!.album_file ?: "",
                onDismiss = {
                    showPlaylistDialog.value = false
                    selectedAlbum.value = null
                },
                onAdded = {
                    val shouldClose = AppController.prefs.getBoolean(
                        AppController.appContext.getString(R.string.key_close_dialog_on_add),
                        true
                    )
                    if (shouldClose) {
                        // Closing also clears selectedAlbum, so neither dialog reappears until a
                        // row selects an album again.
                        showPlaylistDialog.value = false
                        selectedAlbum.value = null
                    }
                }
            )
        }
    }
}
