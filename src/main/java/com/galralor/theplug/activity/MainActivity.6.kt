package com.galralor.theplug.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.screens.AlbumsTabScreen
import com.galralor.theplug.screens.ArtistsTabScreen
import com.galralor.theplug.screens.PlaylistsTabScreen
import com.galralor.theplug.utility.ConnectivityReceiver

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Hosts the swipeable tabs and the player overlays that stay on screen across every tab.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun InnerPaddingContent(
        pagerState: PagerState,
        activity: MainActivity,
        queryState: MutableState<String>,
        list: SnapshotStateList<ScreenDestination>,
        albumState: MutableState<Album>,
        artistState: MutableState<Artist?>,
        playlistIdState: MutableState<Int>,
        playlistNameState: MutableState<String>,
        playlistSubtitleState: MutableState<String>,
        playlistTypeState: MutableState<String>,
        innerPadding: PaddingValues
    ) {
        // innerPadding is applied once to the Box, so the pager, mini player and sheet all stay
        // inside the same insets.
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                PagerPage(
                    activity = activity,
                    queryState = queryState,
                    list = list,
                    albumState = albumState,
                    artistState = artistState,
                    playlistIdState = playlistIdState,
                    playlistNameState = playlistNameState,
                    playlistSubtitleState = playlistSubtitleState,
                    playlistTypeState = playlistTypeState,
                    pagerScope = this,
                    page = page
                )
            }
            // Later children of a Box draw on top, so the mini player overlays the bottom of
            // whichever pager page is showing.
            Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Expanding only flips sheet state on the view model, and the sheet below reacts
                // to it.
                MiniPlayer(
                    playerViewModel = activity.playerViewModel,
                    onExpand = { activity.playerViewModel.setSheetOpen(true) }
                )
            }
            // Declared last so the sheet draws above both the pager and the mini player.
            MusicPlayerBottomSheet(playerViewModel = activity.playerViewModel)
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun PagerPage(
        activity: MainActivity,
        queryState: MutableState<String>,
        list: SnapshotStateList<ScreenDestination>,
        albumState: MutableState<Album>,
        artistState: MutableState<Artist?>,
        playlistIdState: MutableState<Int>,
        playlistNameState: MutableState<String>,
        playlistSubtitleState: MutableState<String>,
        playlistTypeState: MutableState<String>,
        pagerScope: PagerScope,
        page: Int
    ) {
        // Page indices without a branch here compose nothing.
        when (page) {
            // The album is stored before the destination is pushed, because the pushed entry
            // carries no album and the selection reaches the detail screen only through
            // albumState.
            0 -> AlbumsTabScreen(
                query = queryState.value,
                albumsViewModel = activity.albumsViewModel,
                onAlbumSelected = { album ->
                    albumState.value = album
                    list.add(ScreenDestination.ALBUM_DETAIL)
                }
            )
            1 -> ArtistsTabScreen(
                query = queryState.value,
                artistsViewModel = activity.artistsViewModel,
                onArtistSelected = { artist ->
                    artistState.value = artist
                    list.add(ScreenDestination.ARTIST_DETAIL)
                }
            )
            // A logged-out user swiping to this page sees an empty page rather than a prompt.
            2 -> {
                // The playlists tab only shows content for a signed-in user
                if (AppController.userRepository.isLoggedIn()) {
                    // All four playlist fields are written before the push, so none of them is
                    // left over from an earlier selection.
                    PlaylistsTabScreen(
                        query = queryState.value,
                        playlistsViewModel = activity.playlistsViewModel,
                        playerViewModel = activity.playerViewModel,
                        onPlaylistSelected = { id, name, subtitle, type ->
                            playlistIdState.value = id
                            playlistNameState.value = name
                            playlistSubtitleState.value = subtitle
                            playlistTypeState.value = type
                            list.add(ScreenDestination.PLAYLIST_DETAIL)
                        }
                    )
                }
            }
        }
    }

}
