/*
 * Draws the album list in one of two layouts, chosen by isListMode. Both layouts are keyed by
 * album id and both sit under one shared spinner. In list mode each row is an AlbumItem, given the
 * login state and the current user's unique id. In grid mode each tile is a cover, a name and an
 * artist with its own tap and long press. Downloads go through a single DownloadAlbumClickHandler
 * that shares the isFetchingSongs flag with the spinner, so a fetch started from any row shows
 * over the whole view.
 */
package com.galralor.theplug.model

import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.screens.DownloadAlbumClickHandler

/**
 * The albums of the Albums tab, as cover tiles or, in list mode, as AlbumItem rows. A long press
 * (or the row's add-to-playlist) reports the album and its position; the row's download fetches the
 * album's tracks and downloads its zip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumsGrid(
    albums: List<Album>,
    isListMode: Boolean,
    onAlbumClick: (Album) -> Unit,
    onAlbumLongPress: (Album, Int) -> Unit
) {
    // The cast requires the composition to be hosted by a ComponentActivity; any other context
    // throws here.
    val activity = LocalContext.current as ComponentActivity
    val isFetchingSongs = remember { mutableStateOf(false) }
    // Kept across recompositions and rebuilt only if the activity changes, so every row shares one
    // handler and one flag.
    val onDownload = remember(activity) { DownloadAlbumClickHandler(isFetchingSongs, activity) }

    Box(modifier = Modifier.fillMaxSize()) {
        if (isListMode) {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp)) {
                // Keys must be unique, so two albums with the same id make the list throw. index
                // is the album's position in albums, and it is reported by both the long press and
                // the add-to-playlist action.
                itemsIndexed(albums, key = { _, album -> album.id }) { index, album ->
                    AlbumItem(
                        album = album,
                        isLoggedIn = AppController.userRepository.isLoggedIn(),
                        currentUserUniqueId = AppController.user.uniqueId,
                        onAlbumClick = onAlbumClick,
                        onAlbumLongClick = { onAlbumLongPress(it, index) },
                        onAddAlbumToPlaylist = { onAlbumLongPress(it, index) },
                        onDownloadAlbumSelected = onDownload
                    )
                }
            }
        } else {
            // Adaptive fits as many columns of at least 110dp as the width allows. On a 360dp
            // screen, 344dp remain after the 8dp side padding, and (344 + 8) / (110 + 8) gives 2
            // columns of 168dp each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 110.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Uses the same id keys and index as the list. A tap opens the album and a long
                // press reports it with its position.
                itemsIndexed(albums, key = { _, album -> album.id }) { index, album ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { onAlbumClick(album) },
                                onLongClick = { onAlbumLongPress(album, index) }
                            )
                    ) {
                        // The URL is baseAlbumImageUrl plus the album's image, run through
                        // Constant.urlSpace.replace with %20. The square crop gives every tile the
                        // same cover height.
                        AsyncImage(
                            model = Constant.urlSpace.replace(Constant.baseAlbumImageUrl + album.image, "%20"),
                            contentDescription = album.album_name,
                            placeholder = painterResource(R.drawable.albumcover_placeholder),
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(album.album_name, color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Name and artist are each cut to one line, so tiles in a row line up.
                        Text(album.album_artist_name, color = Color.Gray, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Shown while a download fetches the album's tracks
        if (isFetchingSongs.value) {
            // Drawn after the list or grid and centred in the Box, so it sits on top of whichever
            // layout is shown.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.primary)
        }
    }
}
