/*
 * Renders the music player UI from a PlayerViewModel: a compact bar, a full-height modal sheet,
 * and the full playback controls shown inside that sheet. Each composable collects the model's
 * uiState flow and redraws from that snapshot. Every button and the seek slider call back into the
 * model instead of changing local state, so playback state lives only in the model. The sheet
 * appears only while the model's isSheetOpen flow is true. Inside it, the model's
 * isShowingSongList flag chooses between NowPlayingScreen and FullPlayerContent, and tapping the
 * artwork in FullPlayerContent flips that flag.
 */
package com.galralor.theplug.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.screens.NowPlayingScreen

/**
 * Shows the modal sheet while isSheetOpen is true and removes it entirely when it is false.
 * Dismissing by drag or outside tap both closes the sheet and clears the song-list flag, so the
 * next opening starts on the full player rather than on NowPlayingScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicPlayerBottomSheet(model: PlayerViewModel) {
    // Both values are collected as state, so a new emission from either flow recomposes this
    // function.
    val uiState by model.uiState.collectAsState()
    val isSheetOpen by model.isSheetOpen.collectAsState()
    // This is read from a Compose state property rather than collected like the two flows above.
    val showingSongList = model.isShowingSongList

    // skipPartiallyExpanded = true opens the sheet straight to full height without a half-expanded
    // stop. The state is remembered outside the if, so the same object is reused each time the
    // sheet is hidden and shown again.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    if (isSheetOpen) {
        ModalBottomSheet(
            onDismissRequest = {
                model.setSheetOpen(false)
                model.closeSongList()
            },
            modifier = Modifier.fillMaxHeight(),
            sheetState = sheetState,
            containerColor = Color(0xFF121212),
            dragHandle = ComposableSingletonsPlayerBottomSheet.dragHandle
        ) {
            // Cross-fades over 300 ms whenever showingSongList changes. The lambda receives the
            // target value, so during a fade both branches can be on screen at once, each drawn
            // with the value it was keyed on.
            AnimatedContent(
                targetState = showingSongList,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) togetherWith fadeOut(
                        animationSpec = tween(
                            300
                        )
                    )
                },
                label = "PlayerViewSwap"
            ) { isListVisible ->
                if (isListVisible) {
                    // A true flag selects NowPlayingScreen, which receives the whole model; false
                    // selects the full player, which also receives the uiState snapshot already
                    // collected above.
                    NowPlayingScreen(model)
                } else {
                    FullPlayerContent(model, uiState)
                }
            }
        }
    }
}
/**
 * A 70 dp bar for the current song. Taps anywhere on the card are reported through onClicked,
 * while the play/pause button takes its own taps and calls the model directly.
 */
@Composable
fun MiniPlayer(model: PlayerViewModel, onClicked: () -> Unit) {
    val uiState by model.uiState.collectAsState()
    // When the early return below runs, this function emits nothing, so the bar takes no room in
    // its parent layout.
    val currentIndex = uiState.currentIndex
    if (currentIndex == -1) return // Hide if no song is loaded

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clickable { onClicked() },
        shape = RectangleShape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = uiState.currentArtworkUri,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the text column all width left between the 48 dp artwork and the
            // button, which pushes the button to the right edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Both lines are limited to one line with no marquee, so long text is cut off
                // rather than scrolled as in the full player.
                Text(uiState.title, color = Color.White, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                Text(uiState.artist, color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            // The icon follows uiState.isPlaying: pause while playing, play otherwise; the click
            // only asks the model to toggle, and the icon changes once a new uiState arrives.
            IconButton(onClick = { model.togglePlayPause() }) {
                Icon(
                    painter = if (uiState.isPlaying) painterResource(R.drawable.outline_pause_circle_24)
                    else painterResource(R.drawable.outline_play_circle_24),
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * A weighted art-and-title column sits above a fixed seekbar-and-controls block. Display values
 * come from the passed uiState, except the shuffle tint, which asks the model directly.
 */
@Composable
fun FullPlayerContent(
    viewModel: PlayerViewModel,
    uiState: PlayerUiState,
) {
    // The playlist is read from preferences and cached until currentSongId changes, so each song
    // change re-reads it. The shuffle button hands this cached list to the model.
    val list = remember(uiState.currentSongId) {
        AppController.prefs.loadSongPlaylist
    }
    val userRemoteItemsMap = uiState.songRemote

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top, // Set arrangement to top
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Main visual area: Album Art
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Tapping the artwork calls toggleSongList, which makes the AnimatedContent in
            // MusicPlayerBottomSheet swap this view for NowPlayingScreen.
            AsyncImage(
                model = uiState.currentArtworkUri,
                contentDescription = "Album Art",
                modifier = Modifier
                    .aspectRatio(1.0f)
                    .fillMaxWidth(0.9f)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable {
                        viewModel.toggleSongList()
                    },
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Title and Artist
            val currentTitle = uiState.title
            // An empty title shows the placeholder text instead. basicMarquee scrolls the title
            // sideways when it does not fit on its single line.
            Text(
                text = currentTitle.ifEmpty { "No Track Selected" },
                modifier = Modifier.basicMarquee(),
                color = Color.White,
                maxLines = 1,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = uiState.artist,
                color = Color.Gray,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Bottom Section: Seekbar and Main Controls
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top, // Set arrangement to top
            horizontalAlignment = Alignment.Start
        ) {
            // Seekbar
            Slider(
                value = uiState.currentPosition.toFloat(),
                onValueChange = { newValue ->
                    // POST to VM on user interaction

                    viewModel.seekTo(newValue.toLong())
                },
                valueRange = 0f..uiState.duration.toFloat().coerceAtLeast(1f),
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White
                )
            )

            // Time labels
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The slider above and both labels use the same currentPosition and duration
                // values. The slider's range is clamped to at least 1, so a duration of 0 gives
                // 0..1 rather than an empty 0..0 range. Every drag step calls seekTo with the
                // dragged value truncated to a Long, e.g. 1234.7 becomes 1234.
                Text(
                    text = AppController.formatDurationLong(uiState.currentPosition),
                    color = Color.Gray,
                )
                // The right-hand label shows the total duration, so the two labels sit at opposite
                // ends of the row through SpaceBetween.
                Text(
                    text = AppController.formatDurationLong(uiState.duration),
                    color = Color.Gray,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Playback Controls
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shuffle Button
                IconButton(
                    onClick = {
                        viewModel.toggleShuffleMode(list)
                    }
                ) {
                    // The tint comes from a call to the model's isQueueCurrentlyScrambled rather
                    // than from uiState. The primary colour marks a scrambled queue; white marks
                    // any other state.
                    Icon(
                        painter = painterResource(R.drawable.ic_shuffle_white),
                        contentDescription = "Shuffle Mode",
                        modifier = Modifier.size(28.dp),
                        tint = if (viewModel.isQueueCurrentlyScrambled())
                            MaterialTheme.colorScheme.primary
                        else
                            Color.White
                    )
                }

                // Previous
                IconButton(onClick = {viewModel.previous()}, content = ComposableSingletonsPlayerBottomSheet.skipPreviousIcon)

                // Play/Pause (Center)
                IconButton(
                    onClick = {
                        viewModel.togglePlayPause()
                    },
                    modifier = Modifier.size(80.dp)
                ) {
                    // fillMaxSize stretches the icon to the 80 dp button, making play/pause the
                    // largest control in the row.
                    Icon(
                        painter = if (uiState.isPlaying) painterResource(R.drawable.outline_pause_circle_24) else painterResource(R.drawable.outline_play_circle_24),
                        contentDescription = "Play/Pause",
                        modifier = Modifier.fillMaxSize(),
                        tint = Color.White
                    )
                }

                // Next
                IconButton(
                    onClick = {viewModel.next()},
                    content = ComposableSingletonsPlayerBottomSheet.skipNextIcon
                )

                // Repeat/Repeat One Button
                IconButton(
                    onClick = {
                        viewModel.toggleRepeatMode()
                    }
                ) {
                    // Only repeatMode 1 picks the repeat-once icon; every other value picks the
                    // plain repeat icon.
                    val repeatIconResId = if (uiState.repeatMode == 1) {
                        R.drawable.ic_repeat_once_white
                    } else {
                        R.drawable.ic_repeat_white
                    }
                    // The tint is white only for repeatMode 0. For example, repeatMode 2 shows the
                    // plain repeat icon in the primary colour, and repeatMode 1 shows the
                    // repeat-once icon in the primary colour.
                    Icon(
                        painter = painterResource(repeatIconResId),
                        contentDescription = "Change Repeat Mode",
                        tint = if (uiState.repeatMode == 0) Color.White else MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
