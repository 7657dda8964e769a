/*
 * Shows the artists as a three-column grid of circular images with names, filtered by a search
 * query and wrapped in pull-to-refresh. The screen collects three flows from the view model: the
 * artist list, the refreshing flag and the loading flag. It starts a sync once on first
 * composition, then shows a spinner, an empty-state fallback or the grid. Each grid cell builds
 * its image address from the artist id. A tap forwards the artist to the navigation callback and
 * then closes the keyboard.
 */
package com.galralor.theplug.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Artist
import com.galralor.theplug.ui.theme.RefreshFallbackLayout
import com.galralor.theplug.viewmodel.ArtistsViewModel
import java.util.Locale

@Composable
fun ArtistsTabScreen(
    searchQuery: String,
    viewModel: ArtistsViewModel,
    onArtistNavigate: (Artist) -> Unit,
    modifier: Modifier = Modifier
) {
    /* --- Collect state from ViewModel --- */
    val artistsState by viewModel.artistsState.collectAsStateWithLifecycle()

    // Pull-to-refresh should control a spinner without blanking the list while backend responds.
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()

    // Full-screen loader should only show for true initial loading, not for silent background updates.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The cast assumes the composition is hosted in a ComponentActivity, and any other context
    // throws ClassCastException; the activity is only used by the item click to close the
    // keyboard.
    val activity = context as ComponentActivity

    // Memoized filtered list
    val filteredList = remember(artistsState, searchQuery) {
        // Recomputed only when the list or query changes. A blank query (empty or whitespace)
        // returns the full list unchanged. Otherwise both sides are lowercased with Locale.ROOT
        // for a substring match, so "beat" matches "The Beatles". Artists with a null name never
        // match.
        if (searchQuery.isBlank()) artistsState
        else artistsState.filter {
            it.album_artist_name?.lowercase(Locale.ROOT)
                ?.contains(searchQuery.lowercase(Locale.ROOT)) == true
        }
    }

    /* --- Initial load check --- */
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition rather than on every
        // recomposition or query change; it runs again only if the screen leaves and re-enters
        // composition.
        viewModel.initializeLocalAndRemoteSync()
    }

    /* --- UI layout --- */
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.refreshArtists() },
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
    ) {
        when {
            // The spinner appears only while loading with nothing to show; if artists are already
            // held, the grid stays visible during loading.
            isLoading && artistsState.isEmpty() -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Checks the unfiltered list, so a search with no matches shows an empty grid rather
            // than this fallback.
            artistsState.isEmpty() -> {
                RefreshFallbackLayout(
                    onRefresh = { viewModel.refreshArtists() },
                    Modifier.align(Alignment.Center),
                    "No artist available right now."
                )
            }

            else -> {
                // Bottom padding is 80dp against 12dp on the other sides, so the last row can
                // scroll further up than the first.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        top = 12.dp,
                        end = 12.dp,
                        bottom = 80.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by album_artist_id so each cell's state follows its artist
                    // when the list changes; duplicate ids in the filtered list would break this,
                    // since lazy grid keys must be unique.
                    items(
                        filteredList,
                        key = { it.album_artist_id }) { artist ->
                        ArtistGridItem(
                            artist = artist, onClick = {
                                onArtistNavigate(artist)
                                AppController.closeKeyboard(activity)
                            })

                    }
                }

            }
        }
    }
}

/* --- Helper composable for one grid item --- */
@Composable
fun ArtistGridItem(artist: Artist, onClick: () -> Unit) {
    val context = LocalContext.current
    // The address is the base plus the id plus ".jpg", so id 42 gives the base followed by
    // "42.jpg".
    val imageUrl = Constant.baseArtistImageUrl + artist.album_artist_id + ".jpg"
    // Every match of the Constant.urlSpace regex in the built address is replaced with "%20"
    // before the address is handed to the image loader.
    val encodedUrl = Constant.urlSpace.replace(imageUrl, "%20")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),   // fully clickable column
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keep image circle intact
        Box(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .aspectRatio(1f)
                .clip(CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shows the placeholder drawable while loading and the grey album drawable on failure;
            // Crop fills the clipped circle without letterboxing.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(encodedUrl)
                    .crossfade(true)
                    .placeholder(R.drawable.albumcover_placeholder)
                    .error(R.drawable.ic_album_grey_big)
                    .build(),
                contentDescription = artist.album_artist_name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Spacer(Modifier.height(10.dp))

        // A null name renders as an empty string, so the cell still reserves one line of text
        // below the image.
        Text(
            text = artist.album_artist_name ?: "",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false, // single-line title
        )
    }
}
