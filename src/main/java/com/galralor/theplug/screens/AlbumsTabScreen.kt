/*
 * Renders the albums tab by picking one of three bodies on each recomposition: a loading spinner,
 * a refresh fallback, or the album grid. Layout and sort order come from preferences, and the
 * album list, refreshing flag and loading flag come from view model flows. Data reaches the screen
 * only through the view model: a one-time effect starts the sync, and pull-to-refresh and the
 * fallback button call refreshAlbums. A long-press stores the album in local state, which opens
 * the playlist dialog, and dismissing it clears that state again.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.AlbumsGrid
import com.galralor.theplug.ui.theme.RefreshFallbackLayout
import com.galralor.theplug.viewmodel.AlbumsViewModel
import java.util.Locale

/**
 * AlbumsTabScreen displays a scrollable grid/list of albums.
 * - Observes albums from AlbumsViewModel StateFlow and shows with pull-to-refresh.
 * - Shows albums as grid or list depending on a stored preference.
 * - Applies search filter parameter locally and sorts by the stored display order.
 * - Handles click → navigate to the album.
 * - Handles long-press → shows popup dialog to add album into a playlist.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AlbumsTabScreen(
    searchQuery: String,
    viewModel: AlbumsViewModel,
    onAlbumNavigate: (Album) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the composition's context is a ComponentActivity;
    // the activity is used only to close the keyboard after an album click.
    val activity = context as ComponentActivity
    val haptic = LocalHapticFeedback.current

    // - Layout state (list vs grid)
    var isListMode by remember {
        // Remembered without keys, so the preference is read only on first composition, and later
        // changes to it show only after the screen re-enters composition.
        mutableStateOf(
            AppController.prefs.getBoolean(
                AppController.appContext.getString(R.string.key_display_album_as_list), false
            )
        )
    }
    // - Order state ("1" ascending, "2" descending, otherwise unsorted)
    var orderBy by remember {
        // A null or unrecognised stored value falls to the else branch below and leaves the list
        // in view model order.
        mutableStateOf(
            AppController.prefs.getString(
                AppController.appContext.getString(R.string.key_album_display_order)
            )
        )
    }

    // - Collect view model state
    val albums by viewModel.albumsState.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()

    // - Dialog state
    var showPopup by remember { mutableStateOf(false) }
    var selectedAlbum by remember { mutableStateOf<Album?>(null) }

    // Read straight from preferences on every recomposition; the empty-state branch below tests
    // this value, not the collected albums, so the two can disagree.
    val loadAlbumsList = AppController.prefs.loadAlbumsList

    // - Combine search filter with orderBy, to compute final display list
    val filteredAlbums = remember(albums, searchQuery, orderBy) {
        // A blank query, whether empty or whitespace only, skips filtering. Otherwise the match is
        // a substring test on either the album name or the artist name, e.g. "road" matches "Abbey
        // Road" after lowercasing.
        val base = if (searchQuery.isBlank()) albums else albums.filter {
            it.album_name.lowercase(Locale.ROOT).contains(searchQuery.lowercase())
                    || it.album_artist_name.lowercase(Locale.ROOT)
                .contains(searchQuery.lowercase())
        }
        // Recomputed only when albums, query or order change. compareValues uses plain String
        // order, which is case-sensitive, so under "1" the name "Zebra" sorts before "apple". "2"
        // swaps the arguments to reverse that order.
        when (orderBy) {
            "1" -> base.sortedWith { lhs, rhs ->
                compareValues(
                    lhs.album_name,
                    rhs.album_name
                )
            }

            "2" -> base.sortedWith { lhs, rhs ->
                compareValues(
                    rhs.album_name,
                    lhs.album_name
                )
            }

            else -> base
        }
    }

    // - Trigger initial local + remote sync
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition, not on
        // recomposition.
        viewModel.initializeLocalAndRemoteSync()
    }

    // - Configure Material pull-to-refresh state
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refreshAlbums() }
    )

    // - Root container with pull-to-refresh
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .pullRefresh(pullRefreshState)
    ) {
        // Branch order matters: loading wins over the empty check, so the spinner shows even when
        // the stored list is empty, and the grid appears only when neither applies.
        when {
            // - Initial loading indicator
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // - Empty cold-start state → offer full refresh
            loadAlbumsList.isEmpty() -> {
                RefreshFallbackLayout(
                    onRefresh = {
                        if (AppController.isNetworkConnected()) {
                            viewModel.refreshAlbums()
                        } else {
                            AppController.showToastShort(
                                AppController.appContext.getString(R.string.network_a_must)
                            )
                        }
                    },
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            // - Display album grid or list
            else -> {
                // Remembered so the lambda keeps the same identity across recompositions unless
                // the navigate callback or activity changes, which avoids needless recomposition
                // of the grid.
                val onAlbumClick = remember(onAlbumNavigate, activity) {
                    { album: Album ->
                        onAlbumNavigate(album)
                        AppController.closeKeyboard(activity)
                    }
                }

                // The Int argument supplied by the grid is ignored. Checks run in order: network,
                // then login, and only when both pass does the album get selected, which makes the
                // dialog below appear.
                val onAlbumLongPress = remember(haptic) {
                    { album: Album, _: Int ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (!AppController.isNetworkConnected()) {
                            AppController.showToastShort(
                                AppController.appContext.getString(R.string.network_a_must)
                            )
                        } else if (!AppController.userRepository.isLoggedIn()) {
                            AppController.showToastLong(
                                AppController.appContext.getString(R.string.login_add_album_playlist)
                            )
                        } else {
                            selectedAlbum = album
                            showPopup = true
                        }
                    }
                }

                AlbumsGrid(
                    albums = filteredAlbums,
                    isListMode = isListMode,
                    onAlbumClick = onAlbumClick,
                    onAlbumLongPress = onAlbumLongPress,
                )
            }
        }

        // - Overlay refresh spinner
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = Color(0xFF1E1E1E),
            contentColor = MaterialTheme.colorScheme.primary,
            scale = false
        )

        // - Album popup dialog for adding album into playlist
        if (showPopup && selectedAlbum != null) {
            // Delegated state can't be smart-cast, so the non-null check in the condition is
            // repeated with !!. A missing album file is passed as an empty string.
            PopupPlaylistDialog(
                name = selectedAlbum!!.album_name,
                typeId = 2,
                itemId = selectedAlbum!!.id,
                file = selectedAlbum!!.album_file ?: "",
                onDismiss = {
                    showPopup = false
                    selectedAlbum = null
                },
                onAdded = {
                    if (AppController.prefs.getBoolean(
                            AppController.appContext.getString(R.string.key_close_dialog_on_add),
                            true
                        )
                    ) {
                        showPopup = false
                        selectedAlbum = null
                    }
                }
            )
        }
    }
}
