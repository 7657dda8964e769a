/*
 * Shows the signed-in user's profile: a photo hero with an options menu on top, and below it a
 * panel listing the songs held in the PlayerViewModel state, with a mini player and a bottom sheet
 * player. ProfileScreen collects uiState and requests the profile songs once on entry. Photo
 * upload and removal both go through userRepository.processProfileImage. Each callback clears the
 * uploading flag and, on success, bumps cacheBuster so the photo is fetched again and raises
 * AppController.USER_ACCOUNT_REFRESH. ProfileSongList renders the same state as a lazy list and
 * hands its dialog state holders to each row so a row can open the add-to-playlist dialog.
 */
package com.galralor.theplug.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.galralor.theplug.dialog.GlobalProfileSettingsActivity
import com.galralor.theplug.dialog.PopupPlaylistDialog
import com.galralor.theplug.model.Song
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.ui.theme.RefreshFallbackLayout
import com.galralor.theplug.utility.ThePlugLog
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch

/**
 * End-user profile screen that lets people change their profile photo and browse all
 * songs/playlists assigned to their user account.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
@Composable
fun ProfileScreen(
    viewModel: PlayerViewModel,
    onProfilePictureUpdated: () -> Unit,
    onBackClick: () -> Unit,
) {
    // Collecting uiState as State means every emission recomposes this function, so rawSongs,
    // trackCount and totalSeconds below are recomputed from the newest state each time.
    val state        by viewModel.uiState.collectAsState()
    // Copying into a new ArrayList gives this composition its own snapshot. The shuffle menu item,
    // the empty check and the counts all use this one copy rather than a list the view model might
    // replace.
    val rawSongs     = ArrayList(state.songRemote)
    val trackCount   = rawSongs.size
    // Sums every song's length. For example, lengths 180 and 200 give 380, which is later passed
    // to formatDurationInt for the subtitle; an empty list gives 0.
    val totalSeconds = rawSongs.sumOf { it.length }

    val context  = LocalContext.current
    // May be null. The menu actions that need an Activity (log out, re-authentication) do nothing
    // but close the menu when it is.
    val activity = AppController.getFindActivity(context)

    // Controls whether the top-level options dropdown is expanded. It is held by remember, so it
    // survives recomposition but not a configuration change.
    var menuOpen     by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once when ProfileScreen enters composition and not on later
    // recompositions. Reload and the empty-state refresh are the ways to fetch again.
    LaunchedEffect(Unit) {
        viewModel.getProfileSongs()
    }

    // True while an upload or removal request is in flight. It shows the dimmed progress overlay,
    // is set before each request and is cleared in both branches of its callback.
    var uploading    by remember { mutableStateOf(false) }
    // Appended to the photo URL as a cb query parameter. Setting it to the current milliseconds
    // after a change makes the URL differ, so Picasso loads the new image instead of reusing the
    // previous result.
    var cacheBuster  by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Gallery image picker — uploads the picked image as the new profile photo.
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Set before the file is read and sent, so the overlay covers the whole request.
            uploading = true
            // Reads the entire picked file into memory and encodes it with Base64.DEFAULT, which
            // inserts line breaks into the output. The resulting string is the payload of the
            // upload request.
            val imageBase64: String = Base64.encodeToString(
                context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() },
                Base64.DEFAULT
            )
            // The callback receives a success flag and a message. Both branches reset uploading,
            // so the overlay never stays up after a response.
            AppController.userRepository.processProfileImage("uploadimage", imageBase64) { isSuccess, message ->
                if (isSuccess){
                    ThePlugLog.i("ProfileScreen", message.toString())
                    uploading = false
                    // Changing cacheBuster recomposes the AndroidView, whose update block then
                    // loads the same photo URL with a new cb value.
                    cacheBuster = System.currentTimeMillis()
                    onProfilePictureUpdated()
                    // Raises the shared account refresh flag only after a successful upload; a
                    // failure leaves it untouched.
                    AppController.USER_ACCOUNT_REFRESH = true
                }else{
                    uploading = false
                    ThePlugLog.e("ProfileScreen", message.toString())
                    // On failure the user sees a localized toast, while the server message goes
                    // only to the log.
                    AppController.showToastShort(AppController.appContext.getString(R.string.image_processing_error))
                }
            }
        }
    }

    // The hero takes weight 1 and the song panel weight 2, so the photo gets one third of the
    // height and the list two thirds.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // ── Hero area ─────────────────────────────────────────────────────────
        val imageUrl = Constant.urlSpace.replace(AppController.prefs.getString(AppController.appContext.getString(R.string.base_profile_pic_url))+AppController.user.uniqueId+".jpg", "%20")
        // imageUrl is recomputed on each composition from prefs and the current user. The same
        // value is used to load the photo and as the argument of the Remove request.
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        ) {
            // Profile photo fills the entire hero
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        // CENTER_CROP fills the whole hero and crops the overflow, whatever the
                        // aspect ratio of the photo.
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                update = { imageView ->
                    val bustUrl = "$imageUrl?cb=$cacheBuster"
                    Picasso.get()
                        .load(bustUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .error(AppController.monthImageResource)
                        .into(imageView)
                },
                modifier = Modifier.fillMaxSize()
            )

            // Loading overlay
            if (uploading) {
                // Declared after the AndroidView inside the same Box, so it draws on top of the
                // photo. It dims the photo with 50% black while uploading is true.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Indeterminate spinner; it stays visible until a callback sets uploading back
                    // to false.
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            // Bottom gradient overlay
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0f)),
                            startY = 300f
                        )
                    )
            )

            // Top bar overlay: back button + username
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 48.dp)
                    .align(Alignment.TopStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Delegates navigation entirely to the caller through onBackClick.
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White
                    )
                }
                // The end padding of 48dp on this Row keeps the username clear of the three-dot
                // button aligned TopEnd in the same Box.
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the username all the remaining width, so a long name is cut to
                // one line with an ellipsis.
                Text(
                    text = AppController.user.username,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }

            // Three-dot menu — top-right
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 8.dp, end = 8.dp)
                    .align(Alignment.TopEnd)
            ) {
                // Scoped to this Box and remembered there. True expands the nested photo submenu;
                // dismissing the outer menu resets it, so the submenu never reopens on its own.
                var menuTarget by remember { mutableStateOf(false) } // true = photo submenu open

                // Only opens the menu; every item's onClick is responsible for setting menuOpen
                // back to false.
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Profile options",
                        tint = Color.White
                    )
                }

                // Dismissing resets both flags, so the outer menu and the photo submenu close
                // together.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false; menuTarget = false },
                    modifier = Modifier.background(Color.DarkGray)
                ) {
                    DropdownMenuItem(
                        text = { Text("Log out", color = Color.White) },
                        onClick = {
                            if (activity != null) {
                                // The result message is stored in Constant.logoutProgressMessage
                                // for other code to read. The menu closes immediately, without
                                // waiting for the callback.
                                AppController.logoutUser(activity, AppController.appContext.getString(R.string.fav_menu_key), null, { resultMsg ->
                                    Constant.logoutProgressMessage = resultMsg
                                })
                            }
                            menuOpen = false
                        },
                        leadingIcon = { Icon(Icons.Default.ExitToApp, contentDescription = null, tint = Color.White) }
                    )

                    DropdownMenuItem(
                        text = { Text("Confirm account password", color = Color.White) },
                        onClick = {
                            if (activity != null) {
                                // Opens the settings dialog activity in the reauthentication mode,
                                // passing the current user's email.
                                GlobalProfileSettingsActivity.start(
                                    activity,
                                    "mode_reauthentication",
                                    AppController.user.email
                                )
                            }
                            menuOpen = false
                        },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White) }
                    )

                    // Leaves menuOpen true and only sets menuTarget, so the nested DropdownMenu
                    // below opens while the outer menu is still showing.
                    DropdownMenuItem(
                        text = { Text("Profile photo", color = Color.White) },
                        onClick = {
                            menuTarget = true
                        },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null, tint = Color.White) },
                        trailingIcon = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.White) }
                    )

                    // Sub-menu shown inline when the photo item is tapped
                    DropdownMenu(
                        expanded = menuTarget,
                        onDismissRequest = { menuTarget = false },
                        modifier = Modifier.background(Color(0xFF1E1E1E))
                    ) {
                        // Both menus close before the picker launches. The chosen image is handled
                        // asynchronously in pickImageLauncher's result callback above.
                        DropdownMenuItem(
                            text = { Text("Change image file", color = Color.White) },
                            onClick = {
                                menuTarget = false; menuOpen = false
                                pickImageLauncher.launch("image/*")
                            }
                        )
                        // Removal sends imageUrl, not image data, with the deleteimage action. Its
                        // callback mirrors the upload one but tells the user the result through a
                        // toast in both cases.
                        DropdownMenuItem(
                            text = { Text("Remove", color = Color.Red) },
                            onClick = {
                                menuTarget = false; menuOpen = false
                                uploading = true
                                AppController.userRepository.processProfileImage("deleteimage", imageUrl) { isSuccess, message ->
                                    if (isSuccess){
                                        ThePlugLog.i("ProfileScreen", message.toString())
                                        uploading = false
                                        // Forces a reload of the photo URL. If the removed image
                                        // can no longer be loaded, Picasso shows the error
                                        // drawable, monthImageResource.
                                        cacheBuster = System.currentTimeMillis()
                                        onProfilePictureUpdated()
                                        AppController.showToastShort("Profile photo removed.")
                                        AppController.USER_ACCOUNT_REFRESH = true
                                    }else{
                                        uploading = false
                                        ThePlugLog.e("ProfileScreen", message.toString())
                                        AppController.showToastShort("Could not remove photo: ${message.toString()}")
                                    }
                                }
                            }
                        )
                    }

                    // Passes this composition's rawSongs snapshot, so shuffle works on the songs
                    // currently shown.
                    DropdownMenuItem(
                        text = { Text("Shuffle mode", color = Color.White) },
                        onClick = { viewModel.toggleShuffleMode(rawSongs); menuOpen = false },
                        leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White) }
                    )

                    // Closes the menu right after starting the share.
                    DropdownMenuItem(
                        text = { Text("Share", color = Color.White) },
                        onClick = { AppController.shareThePlug( context); menuOpen = false },
                        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null, tint = Color.White) }
                    )

                    // Launching in viewModelScope ties the fetch to the view model's lifetime
                    // rather than this screen's composition, so it continues if the user navigates
                    // away.
                    DropdownMenuItem(
                        text = { Text("Reload", color = Color.White) },
                        onClick = { viewModel.viewModelScope.launch { viewModel.getProfileSongs() }; menuOpen = false },
                        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White) }
                    )

                    // The item labelled Theme opens SettingsActivity with a plain explicit Intent
                    // built from the composable's context.
                    DropdownMenuItem(
                        text = { Text("Theme", color = Color.White) },
                        onClick = {
                            context.startActivity(Intent(context, SettingsActivity::class.java)
                            ); menuOpen = false },
                        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null, tint = Color.White) }
                    )
                }
            }
        }

        // Song list panel
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(2f),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.Black
        ) {
            // Picks singular or plural from trackCount: 1 gives "1 song" and 3 gives "3 songs".
            // Then come the separator, the formatted total duration, the separator again and
            // state.album.
            val subtitle = (if (trackCount == 1) "$trackCount song" else "$trackCount songs") + AppController.appContext.getString(R.string.dot_separator) + AppController.formatDurationInt(totalSeconds, AppController.appContext.getString(R.string.stream_key)) + AppController.appContext.getString(R.string.dot_separator) + state.album
            // contentWindowInsets is zeroed because the bottom bar applies navigationBarsPadding
            // itself, which avoids the insets being added twice.
            Scaffold(
                bottomBar = {
                    Box(modifier = Modifier.navigationBarsPadding()) {
                        // Tapping the mini player calls setSheetOpen(true) on the same view model
                        // that MusicPlayerBottomSheet receives at the end of ProfileScreen.
                        MiniPlayer(model = viewModel, onClicked = { viewModel.setSheetOpen(true) })
                    }
                },
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { innerPadding ->
                Column(modifier = Modifier.padding(innerPadding)) {

                // ── Header ───────────────────────────────────────────────────────
                Box(modifier = Modifier.padding(12.dp, 0.dp, 12.dp, 0.dp)){
                    // Falls back to the literal "All Songs" when no Activity was found to resolve
                    // the string resource.
                    Text(
                        text = activity?.getString(R.string.all_playlist_songs) ?: "All Songs",
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                //song count and playtime.
                Box(modifier = Modifier.padding(12.dp, 0.dp, 12.dp, 0.dp)){
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(
                    color = Color.DarkGray
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Loading indicator, empty fallback or the song list
                when {
                    // Loading is checked first, so the spinner replaces the list even when songs
                    // are already present. The empty fallback appears only once loading is false.
                    state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), strokeWidth = 3.dp, color = MaterialTheme.colorScheme.primary)
                    // Retry calls getProfileSongs directly from the refresh callback, the same
                    // fetch used on entry.
                    rawSongs.isEmpty() -> RefreshFallbackLayout(onRefresh = {viewModel.getProfileSongs()}, Modifier.fillMaxSize(), message = "No playlists found. Create one to get started!")
                    else -> ProfileSongList(viewModel = viewModel, modifier = Modifier.fillMaxSize())
                }
                }
            }
        }
    }

    // Emitted after the Column at the same level, so it is composed every time ProfileScreen is,
    // whether or not the user opens it.
    MusicPlayerBottomSheet(viewModel)
}

/**
 * Lists the current songs, and shows the add-to-playlist dialog when a row has selected a song and
 * set the dialog flag.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
@Composable
fun ProfileSongList(
    viewModel: PlayerViewModel,
    modifier: Modifier = Modifier
) {
    // The State object itself is kept, because it is handed to every row, while the state delegate
    // reads the current value here.
    val stateHolder  = viewModel.uiState.collectAsState()
    val state        by stateHolder
    val context = LocalContext.current
    // Requires the hosting context to be a ComponentActivity; any other context makes this cast
    // throw.
    val activity = context as ComponentActivity
    // The scope is cancelled when ProfileSongList leaves composition, so any work rows launch in
    // it stops with the list.
    val scope          = rememberCoroutineScope()
    val haptic  = LocalHapticFeedback.current
    // Each composition takes its own snapshot of the songs. Rows and play read from this copy.
    val songs    = ArrayList(state.songRemote)

    // Both flags are held as MutableState objects rather than plain values so they can be passed
    // into each row, where a row can set the target song and open the dialog.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    val targetSongState = remember { mutableStateOf<Song?>(null) }
    val targetSong by targetSongState

    // The dialog is shown only when the flag is set and a target song exists. This guard is what
    // makes the later !! reads of targetSong hold.
    if (showDialog && targetSong != null) {
        // typeId is fixed at 1 for the song items in this list.
        PopupPlaylistDialog(
            name           = targetSong!!.name,
            typeId         = 1,
            itemId         = targetSong!!.id.toInt(),
            file           = targetSong!!.filename,
            onDismiss      = { showDialog = false },
            onAdded        = {
                if (AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_close_dialog_on_add), true)) {
                    // Closes after an add only when the stored preference is true. When the key
                    // has never been set, the default of true applies.
                    showDialog = false
                }
            },
        )
    }

    // The item count, keys and content types are all derived from the same songs snapshot, so they
    // always agree on size and order.
    LazyColumn(modifier = modifier) {
        // ProfileSongListItem returns a function that is then called with the LazyItemScope
        // receiver and the index. songs is passed in both of the first two argument positions.
        items(
            songs.size,
            key = ProfileSongListKey({ _, song -> song.id }, songs),
            contentType = ProfileSongListContentType(songs)
        ) { index ->
            ProfileSongListItem(
                songs, viewModel, songs, activity, haptic, scope, stateHolder, targetSongState, showDialogState
            )(this, index)
        }
    }
}
