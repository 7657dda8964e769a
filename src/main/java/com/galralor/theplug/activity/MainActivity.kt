/*
 * Hosts the app's Compose UI: a navigation drawer, a top bar with search, a tab pager of two or
 * three pages, and detail screens (profile, artist, album, playlist) drawn over them from a
 * SnapshotStateList back stack of ScreenDestination values. MainScreen owns that stack and the
 * selected album, artist and playlist states, and hands them to the drawer, the pager pages and
 * performSafeBackAction. Callbacks write a selection before pushing its destination, and back
 * clears selections as entries pop. onCreate keeps the splash screen up while the player loads,
 * then runs startup work before setContent: user details, the download-complete receiver, push
 * token sync, first-run prefs and a delayed update check. Outside Compose, the activity reacts to
 * download broadcasts, user state results (ban, temporary password, forced logout), connectivity
 * changes and permission results that resume downloads whose details were cached in prefs.
 */
package com.galralor.theplug.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.RemoteDataSource
import com.galralor.theplug.cast.ChromecastButton
import com.galralor.theplug.dialog.AppChangeLogComposeDialog
import com.galralor.theplug.dialog.AppRequestComposeDialog
import com.galralor.theplug.dialog.GlobalChangePasswordActivity
import com.galralor.theplug.dialog.GlobalLoginActivity
import com.galralor.theplug.dialog.LogoutProgressDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.player.MiniPlayer
import com.galralor.theplug.player.MusicPlayerBottomSheet
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.screens.AlbumSongsScreen
import com.galralor.theplug.screens.AlbumsTabScreen
import com.galralor.theplug.screens.ArtistAlbumsScreen
import com.galralor.theplug.screens.ArtistsTabScreen
import com.galralor.theplug.screens.PlaylistAlbumsScreen
import com.galralor.theplug.screens.PlaylistSongsScreen
import com.galralor.theplug.screens.PlaylistsTabScreen
import com.galralor.theplug.screens.ProfileScreen
import com.galralor.theplug.ui.theme.PlugBlack
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.DonateManager
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.viewmodel.AlbumsViewModel
import com.galralor.theplug.viewmodel.ArtistsViewModel
import com.galralor.theplug.viewmodel.PlaylistsViewModel
import com.galralor.theplug.viewmodel.UserViewModel
import com.galralor.theplug.viewmodel.UserViewModelFactory
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main activity of the application.
 */
@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    // View Model
    private lateinit var userViewModel: UserViewModel

    // Player state and intents; Compose observes it.
    private val playerViewModel: PlayerViewModel by viewModels()

    // Viewmodels for handling different screen data
    private val albumsViewModel: AlbumsViewModel by viewModels()
    /**
     * by viewModels() scopes these to the activity, so pager pages that HorizontalPager disposes
     * and composes again reach the same instances through the activity reference and keep their
     * loaded data.
     */
    private val artistsViewModel: ArtistsViewModel by viewModels()
    private val playlistsViewModel: PlaylistsViewModel by viewModels()

    // Strings
    private val mainTAG = "MainActivity:"

    /**
     * Tracks whether registerReceivers registered the receiver, because unregistering one that is
     * not registered throws.
     */
    private var receiverDownloadCompleteIsRegistered: Boolean = false

    /**
     * Set to true when connectivity is lost. onNetworkConnectionChanged uses it so that a
     * reconnect only schedules a recreate after an outage was seen, and the reconnect resets it.
     */
    private var hasRecreated = false

    // Set once the user state observer is attached, so resumes do not attach another
    private var userStateObserved = false

    // Composable state variable to show the Dialogue on the main ui activity
    var showRequestDialog by mutableStateOf(false)
    /**
     * mainCreateBusinessInit sets this on a first run while online, and the dialog's dismiss
     * callback clears it. Because it is Compose state, setting it outside setContent still
     * recomposes the content.
     */
    var showChangelogDialog by mutableStateOf(false)

    // Syncs the FCM token once notifications are allowed
    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Only a grant starts the token fetch. A denial just logs, and
                // initPushNotifications asks again on the next onCreate while the permission is
                // still not granted. The launcher is created during construction, which meets the
                // activity result API's rule that registration happens before the activity is
                // started.
                ThePlugLog.w(mainTAG,"Push Notification permission granted")
                fetchAndSyncFcmToken()
            } else {
                ThePlugLog.w(mainTAG,"Push Notification permission denied")
            }
        }



    override fun onCreate(savedInstanceState: Bundle?) {

        // The splash library requires installSplashScreen before super.onCreate. The returned
        // handle is used below to hold the splash on screen.
        val screen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Keep splash screen visible while player is loading
        screen.setKeepOnScreenCondition {
            // The splash library checks this condition as frames are drawn. The splash stays until
            // the player's uiState reports isLoading false.
            playerViewModel.uiState.value.isLoading
        }

        // Startup work (user details, receivers, push notifications, update check) runs before
        // setContent.
        mainCreateBusinessInit()


        setContent {

            // Show the request dialog opened from the navigation drawer
            if (showRequestDialog) {
                // The dismiss lambda clears the flag, so the dialog leaves composition on the next
                // recomposition.
                AppRequestComposeDialog({ showRequestDialog = false })
            }

            // Show What's New dialog after in-app update recreate
            if (showChangelogDialog) {
                AppChangeLogComposeDialog({ showChangelogDialog = false })
            }

            // A non-null logout progress message shows the progress dialog with that text.
            // observeUserState sets it through the logout callbacks.
            Constant.logoutProgressMessage?.let { LogoutProgressDialog(it) }

            // Get system ui controller
            val systemUiController = rememberSystemUiController()

            // Get theme settings
            val layoutDirection = LocalLayoutDirection.current
            // The system dark setting drives the theme. Dynamic color is turned off, so the app's
            // own palette is used on every device.
            val isDarkTheme = isSystemInDarkTheme()

            // Composable function for theme config
            ThePlugTheme(
                darkTheme = isDarkTheme,
                dynamicColor = false
            ) {

                // Side effect for system UI bars
                DisposableEffect(systemUiController, isDarkTheme, layoutDirection) {

                    onDispose {}

                }


                // Ambient color state for the app background.
                val ambientColor = androidx.compose.ui.graphics.Color.Transparent

                AmbientGradientBackground(
                    ambientColor = ambientColor,
                    modifier = Modifier.fillMaxSize()
                ) {

                    // Drawer, top bar, tab pager and the detail screens over them.
                    MainScreen()
                }

            }
        }

    }

    /**
     * Main screen: navigation drawer, the tab pager and the detail screens stacked over it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainScreen() {
        // Updated whenever the profile changes; the drawer header uses it as the picture's cache key
        val profileScreenRefreshTrigger = remember {
            // Starts as the creation time in milliseconds, as text. The profile screen's change
            // callback replaces it with the current time, so each change gives a different string
            // and the drawer header asks Picasso for a new URL.
            mutableStateOf(System.currentTimeMillis().toString())
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PlugBlack)
        ) {
            // The drawer state and coroutine scope are created once here and passed down, so the
            // drawer sheet, the top bar menu button and the back handler all act on the same
            // drawer.
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            val scope = rememberCoroutineScope()

            // Holds the typed search text. Every tab page gets it as a live filter, and it is
            // cleared when search is closed, submitted or backed out of.
            val searchQuery = remember { mutableStateOf("") }
            // Switches the top bar title between the app name and the search field. While it is
            // true, back closes the search before popping any screen.
            val isSearchActive = remember { mutableStateOf(false) }
            val focusRequester = remember { FocusRequester() }
            val keyboardController = LocalSoftwareKeyboardController.current

            // Each selection is kept as a MutableState object as well as a delegated variable,
            // because performSafeBackAction and the pager pages write through the state object,
            // while the overlays below read the delegated values.
            val selectedAlbumState = remember { mutableStateOf<Album?>(null) }
            var selectedAlbum by selectedAlbumState
            val selectedArtistState = remember { mutableStateOf<Artist?>(null) }
            val selectedArtist by selectedArtistState
            // The id, name, subtitle and type are all written by the playlists tab callback before
            // PLAYLIST_DETAIL is pushed. A type of "album" selects the albums view of the
            // playlist.
            val selectedPlistIdState = remember { mutableStateOf<Int?>(null) }
            val selectedPlistId by selectedPlistIdState
            val selectedPlistNameState = remember { mutableStateOf("") }
            val selectedPlistName by selectedPlistNameState
            val selectedPlistInfoState = remember { mutableStateOf("") }
            val selectedPlistInfo by selectedPlistInfoState
            val selectedPlistTypeState = remember { mutableStateOf("") }
            val selectedPlistType by selectedPlistTypeState
            // The drawer and performSafeBackAction keep this in step with a PROFILE entry on the
            // back stack. Whether ProfileScreen is drawn follows the stack entry itself.
            val profileScreenVisible = remember { mutableStateOf(false) }

            // Back stack of screens, with MAIN_TABS at the bottom. Back only pops while the size
            // is above 1, so that entry is never removed. Being a snapshot list, every add or
            // remove recomposes the overlays that test it.
            val destinations = remember {
                mutableStateListOf(ScreenDestination.MAIN_TABS)
            }

            // When logged out only pages 0 and 1 exist, so the playlists page (page 2 in
            // PagerPage) is never reached.
            val pageCount = if (AppController.userRepository.isLoggedIn()) 3 else 2

            // The pageCount lambda returns the count read in the latest composition of MainScreen.
            // For example, when logged out the count is 2 and the pager offers pages 0 and 1 only.
            val pagerState = rememberPagerState(
                pageCount = { pageCount },
                initialPage = 0
            )

            // Back navigation: closes the drawer or the search, otherwise pops the top screen
            val closeDrawer: () -> Unit = {
                performSafeBackAction(
                    drawerState, scope, destinations, isSearchActive, searchQuery,
                    profileScreenVisible, selectedAlbumState, selectedArtistState, selectedPlistIdState
                )
            }

            // Back is caught only when there is something to undo: a screen above MAIN_TABS, an
            // open drawer or an open search. With all three false, back falls through to the
            // default handling, which finishes the activity. For example, the stack [MAIN_TABS,
            // ALBUM_DETAIL] has size 2, so back is caught.
            val gtg = (destinations.size > 1
                    || drawerState.isOpen
                    || isSearchActive.value)
            // The same closeDrawer routine is also handed to every detail screen as its own back
            // callback, so on-screen back buttons and system back take one path.
            BackHandler(
                enabled = gtg,
                onBack = {
                    closeDrawer()
                }
            )

            Box(modifier = Modifier.fillMaxSize()) {
                // The drawer wraps the Scaffold, so it slides over the tabs. The detail overlays
                // come after it in the outer Box and therefore cover both the drawer and the tabs.
                ModalNavigationDrawer(
                    drawerContent = {
                        ModalDrawerSheet(
                            modifier = Modifier.width(300.dp),
                            drawerContainerColor = Color(0xFF1E1E1E)
                        ) {
                            // profileScreenRefreshTrigger is passed in the mainScreenTitle slot.
                            // drawerSheetContent reads its value as the header image cache key.
                            drawerSheetContent(
                                this@MainActivity, scope, drawerState, pagerState,
                                profileScreenRefreshTrigger, destinations, profileScreenVisible
                            )
                        }
                    },
                    drawerState = drawerState
                ) {
                    // The Scaffold passes the top bar's height as padding, and InnerPaddingContent
                    // insets the pager and the player by it.
                    Scaffold(
                        topBar = {
                            MainPagerContent(
                                this@MainActivity, keyboardController, pagerState, isSearchActive,
                                focusRequester, searchQuery, scope, drawerState
                            )
                        },
                        containerColor = Color(0xFF121212)
                    ) { padding ->
                        InnerPaddingContent(
                            pagerState, this@MainActivity, searchQuery, destinations,
                            selectedAlbumState, selectedArtistState, selectedPlistIdState,
                            selectedPlistNameState, selectedPlistInfoState, selectedPlistTypeState,
                            padding
                        )
                    }
                }

                // Detail screens are drawn over the drawer while they are on the back stack
                if (destinations.contains(ScreenDestination.PROFILE)) {
                    // Overlays test whether a destination is on the stack, not whether it is on
                    // top, so a PROFILE entry stays composed beneath later screens. Later Box
                    // children draw on top, so the order here sets the stacking: profile, then
                    // artist, album and playlist.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                        ProfileScreen(
                            playerViewModel,
                            {
                                // ProfileScreen calls this after the profile changes. The new
                                // timestamp changes the drawer header's cache key, so Picasso
                                // fetches the new picture instead of reusing the cached one.
                                profileScreenRefreshTrigger.value =
                                    System.currentTimeMillis().toString()
                            },
                            { closeDrawer() }
                        )
                    }
                }
                // Needs both the stack entry and a non-null artist. Backing to MAIN_TABS or
                // PROFILE nulls the artist in the same step that pops the entry.
                if (destinations.contains(ScreenDestination.ARTIST_DETAIL)
                    && selectedArtist != null) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black)
                    ) {
                        // Picking an album here sets the shared album state and pushes
                        // ALBUM_DETAIL, so the album overlay draws over this one. Back then pops
                        // it and nulls the album, because ARTIST_DETAIL is on top again.
                        ArtistAlbumsScreen(
                            selectedArtist!!.album_artist_id,
                            selectedArtist!!.album_artist_name,
                            { album ->
                                selectedAlbum = album
                                destinations.add(ScreenDestination.ALBUM_DETAIL)
                            },
                            playerViewModel,
                            { closeDrawer() }
                        )
                    }
                }
                // Drawn after the artist overlay, so it covers it. When PLAYLIST_DETAIL is also on
                // the stack, its block below is drawn after this one and shows the album itself
                // while ALBUM_DETAIL is on top.
                if (destinations.contains(ScreenDestination.ALBUM_DETAIL) && selectedAlbum != null) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black)
                    ) {
                        AlbumSongsScreen(
                            selectedAlbum!!,
                            playerViewModel,
                            { closeDrawer() }
                        )
                    }
                }

                // No null check on the playlist id here. The page callback sets it before
                // pushing PLAYLIST_DETAIL, and back clears it only once that entry is gone.
                if (destinations.contains(ScreenDestination.PLAYLIST_DETAIL)) {
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                        // Chooses by the top of the stack. With PLAYLIST_DETAIL on top it shows
                        // the playlist. Once an album is pushed from it, ALBUM_DETAIL is on top
                        // and the album is shown inside this box. Any other top draws only the
                        // black background.
                        when (destinations.lastOrNull()) {
                            ScreenDestination.PLAYLIST_DETAIL -> {
                                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                                    // The type string "album" picks the albums view of the
                                    // playlist. Any other value opens the songs view.
                                    if (selectedPlistType == "album") {
                                        // Picking an album pushes ALBUM_DETAIL above
                                        // PLAYLIST_DETAIL. Back pops it and nulls the album, which
                                        // returns to this screen with the playlist selection
                                        // intact.
                                        PlaylistAlbumsScreen(
                                            selectedPlistId!!,
                                            selectedPlistName.toString(),
                                            selectedPlistInfo,
                                            playerViewModel,
                                            { album ->
                                                selectedAlbum = album
                                                destinations.add(ScreenDestination.ALBUM_DETAIL)
                                            },
                                            { closeDrawer() }
                                        )
                                    } else {
                                        PlaylistSongsScreen(
                                            selectedPlistId!!,
                                            selectedPlistName.toString(),
                                            selectedPlistInfo,
                                            playerViewModel,
                                            { closeDrawer() }
                                        )
                                    }
                                }
                            }

                            ScreenDestination.ALBUM_DETAIL -> {
                                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                                    // The album is checked here because back to PLAYLIST_DETAIL
                                    // nulls it in the same step that pops ALBUM_DETAIL.
                                    if (selectedAlbum != null) {
                                        AlbumSongsScreen(
                                            selectedAlbum!!,
                                            playerViewModel,
                                            { closeDrawer() }
                                        )
                                    }
                                }
                            }

                            else -> { }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets DOWNLOAD_COMPLETE broadcasts once registerReceivers has registered it. Each broadcast
     * carries one download id, and onReceive runs on the main thread, where checkDownloadStatus
     * handles it.
     */
    private var onDownloadComplete: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    /**
     * Small accessors over MutableState used by the back handling, search and drawer code. They
     * read or write value directly, so a write recomposes every reader, as any state write does.
     */
    private fun readTitle(state: MutableState<String>): String = state.value

    private fun writeTitle(state: MutableState<String>, title: String) {
        state.value = title
    }

    private fun readUserName(state: MutableState<String>): String = state.value

    /**
     * readMenuOpen and writeMenuOpen are used for the search-open flag.
     */
    private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeMenuOpen(state: MutableState<Boolean>, open: Boolean) {
        state.value = open
    }

    private fun readAlbum(state: MutableState<Album?>): Album? = state.value

    private fun writeAlbum(state: MutableState<Album?>, album: Album?) {
        state.value = album
    }

    private fun readArtist(state: MutableState<Artist?>): Artist? = state.value

    private fun writeArtist(state: MutableState<Artist?>, artist: Artist?) {
        state.value = artist
    }

    private fun readIndex(state: MutableState<Int?>): Int? = state.value

    /**
     * Used to null the selected playlist id when the stack returns to MAIN_TABS.
     */
    private fun writeIndex(state: MutableState<Int?>, index: Int?) {
        state.value = index
    }

    private fun readFirstText(state: MutableState<String>): String = state.value

    private fun readSecondText(state: MutableState<String>): String = state.value

    private fun readThirdText(state: MutableState<String>): String = state.value

    private fun readProfileVisible(state: MutableState<Boolean>): Boolean = state.value

    private fun writeProfileVisible(state: MutableState<Boolean>, visible: Boolean) {
        state.value = visible
    }

    // Back handling: close the drawer, then leave the menu, then pop the screen stack
    @OptIn(ExperimentalFoundationApi::class)
    private fun performSafeBackAction(
        drawerState: DrawerState,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        stackHelper: SnapshotStateList<ScreenDestination>,
        menuReturnedToTabs: MutableState<Boolean>,
        mainScreenTitle: MutableState<String>,
        profileScreenVisible: MutableState<Boolean>,
        selectedAlbum: MutableState<Album?>,
        selectedArtist: MutableState<Artist?>,
        currentMainIndex: MutableState<Int?>
    ) {
        // Each back press does exactly one thing. An open drawer is closed through its animation
        // in a coroutine, and nothing else changes on that press.
        if (drawerState.isOpen) {
            coroutineScope.launch { drawerState.close() }
        } else if (readMenuOpen(menuReturnedToTabs)) {
            // MainScreen passes the search query and search-open flag in these two parameter
            // slots. An open search is therefore cleared and closed while the screen stack is left
            // as it is.
            writeTitle(mainScreenTitle, "")
            writeMenuOpen(menuReturnedToTabs, false)
        } else if (stackHelper.size > 1) {
            // The size check above 1 means MAIN_TABS is never removed, so last() below always has
            // an element.
            stackHelper.removeAt(stackHelper.lastIndex)
            val newTopScreen = stackHelper.last()

            // Clears the selections the new top no longer needs. For example, [MAIN_TABS,
            // ARTIST_DETAIL, ALBUM_DETAIL] pops to ARTIST_DETAIL and nulls only the album, so the
            // artist screen stays. Popping again to MAIN_TABS nulls the album, the artist and the
            // playlist id and hides the profile.
            when (newTopScreen) {
                ScreenDestination.MAIN_TABS -> {
                    writeProfileVisible(profileScreenVisible, false)
                    writeAlbum(selectedAlbum, null)
                    writeArtist(selectedArtist, null)
                    writeIndex(currentMainIndex, null)
                }
                // Going back to PROFILE marks it visible again and drops the album and artist, but
                // leaves the playlist id.
                ScreenDestination.PROFILE -> {
                    writeProfileVisible(profileScreenVisible, true)
                    writeAlbum(selectedAlbum, null)
                    writeArtist(selectedArtist, null)
                }
                // Going back to an artist or playlist screen keeps that screen's own selection and
                // drops only the album opened from it.
                ScreenDestination.ARTIST_DETAIL, ScreenDestination.PLAYLIST_DETAIL -> {
                    writeAlbum(selectedAlbum, null)
                }
                else -> {}
            }
        }
    }

    @Composable
    @OptIn(ExperimentalFoundationApi::class)
    private fun ColumnScope.drawerSheetContent(
        activity: MainActivity,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        drawerState: DrawerState,
        pagerState: PagerState,
        mainScreenTitle: MutableState<String>,
        stackHelper: SnapshotStateList<ScreenDestination>,
        profileScreenVisible: MutableState<Boolean>
    ) {
        // mainScreenTitle is the profile refresh trigger here, so its value goes to the header as
        // the picture's cache key.
        val title = readTitle(mainScreenTitle)
        // The click lambdas are remembered against the objects they capture, so recompositions
        // reuse them. When logged out, a header tap starts the login screen and the drawer stays
        // open. When logged in, it closes the drawer, marks the profile visible and pushes
        // PROFILE.
        val profileClick = remember(activity, coroutineScope, drawerState) {
            {
                if (!AppController.userRepository.isLoggedIn()) {
                    GlobalLoginActivity.start(activity)
                } else {
                    coroutineScope.launch { drawerState.close() }
                    writeProfileVisible(profileScreenVisible, true)
                    stackHelper.add(ScreenDestination.PROFILE)
                }
                Unit
            }
        }
        // Closing the drawer and scrolling share one coroutine, so the scroll starts only after
        // the drawer's close animation has finished. The index comes from the page entries: 0, 1,
        // or 2 for playlists.
        val indexClick = remember(coroutineScope, drawerState, pagerState) {
            { index: Int ->
                coroutineScope.launch {
                    drawerState.close()
                    pagerState.animateScrollToPage(index)
                }
                Unit
            }
        }
        // Starts the drawer close without waiting, then runs the action at once. Action 0 uses the
        // callback to mark the profile visible and push PROFILE.
        val selectNav = remember(coroutineScope, drawerState, activity) {
            { actionId: Int ->
                coroutineScope.launch { drawerState.close() }
                activity.handleNavigationAction(actionId) {
                    writeProfileVisible(profileScreenVisible, true)
                    stackHelper.add(ScreenDestination.PROFILE)
                }
            }
        }

        // The header and the items are member composables of the activity, called through the
        // activity reference.
        activity.NavigationDrawerHeaderBlock(title, profileClick)

        Spacer(Modifier.height(8.dp))

        activity.NavigationDrawerItems(indexClick, selectNav)
    }

    /**
     * Column with the banner ticker, the top app bar and the pager tabs;
     * the playlists tab is only shown to logged-in users.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun MainPagerContent(
        activity: MainActivity,
        controller: SoftwareKeyboardController?,
        pagerState: PagerState,
        isSearchVisible: MutableState<Boolean>,
        focusRequester: FocusRequester,
        searchQuery: MutableState<String>,
        coroutineScope: CoroutineScope,
        drawerState: DrawerState
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner sits above the top bar. Its AnimatedVisibility takes no height while the
            // text is empty, so the bar moves down only once text arrives.
            BannerTickerBlock()

            // Keyed on the search-open flag, so it runs showSearchKeyboard again with the current
            // flag each time search opens or closes.
            LaunchedEffect(readMenuOpen(isSearchVisible)) {
                showSearchKeyboard(focusRequester, controller, isSearchVisible)
            }
            // Composite top bar + tabs
            TopAppBar(
                title = {
                    SearchField(
                        requester = focusRequester,
                        state = controller,
                        context = activity,
                        open = isSearchVisible,
                        query = searchQuery
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { openDrawer(coroutineScope, drawerState) }) {
                        Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
                    }
                },
                actions = {
                    searchNavIcon(
                        state = controller,
                        open = isSearchVisible,
                        query = searchQuery
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF121212)
                )
            )
            // selectedTabIndex follows the pager's current page, so swiping moves the tab
            // indicator, and tapping a tab animates the pager.
            PrimaryTabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = Color(0xFF121212)
            ) {
                Tab(
                    selected = (pagerState.currentPage == 0),
                    onClick = { pagerScroll0(coroutineScope, pagerState) },
                    content = { Text(text = activity.getString(R.string.pager_albums),
                        modifier = Modifier.padding(16.dp)) }
                )
                Tab(
                    selected = (pagerState.currentPage == 1),
                    onClick = { pagerScroll1(coroutineScope, pagerState) },
                    content = { Text(text = activity.getString(R.string.pager_artists),
                        modifier = Modifier.padding(16.dp)) }
                )
                // The third tab only exists when logged in, which matches pageCount in MainScreen.
                // When logged out there are two tabs and two pages.
                if (AppController.userRepository.isLoggedIn()) {
                    Tab(
                        selected = (pagerState.currentPage == 2),
                        onClick = { pagerScroll2(coroutineScope, pagerState) },
                        content = { Text(text = activity.getString(R.string.pager_playlists),
                            modifier = Modifier.padding(16.dp)) }
                    )
                }
            }
        }
    }

    // Top bar title: the search field while search is open, otherwise the app name.
    @Composable private fun SearchField(
        requester: FocusRequester,
        state: SoftwareKeyboardController?,
        context: MainActivity,
        open: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        // With search closed, the title is the app name and the function returns early. The text
        // field, and the focusRequester attached to it, are only composed while search is open.
        if (!readMenuOpen(open)) {
            Text(context.getString(R.string.app_name), fontWeight = FontWeight.Bold)
            return
        }
        val colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        )
        // The field edits searchQuery directly, so every keystroke updates the filter the tab
        // pages receive. The keyboard shows a search action that calls onSearchAction.
        TextField(
            value = readTitle(query), onValueChange = { writeTitle(query, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            placeholder = { searchPlaceholder() }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchAction(state, context, query, open, this) }),
            colors = colors,
        )
    }

    private fun onSearchAction(
        state: SoftwareKeyboardController?,
        context: MainActivity,
        query: MutableState<String>,
        open: MutableState<Boolean>,
        scope: KeyboardActionScope,
    ) {
        // Blank input, such as spaces only, does nothing and leaves the search open.
        if (readTitle(query).isBlank()) return
        // Closes the search and hides the keyboard, then starts SearchActivity with the query in
        // the "query" extra. The query is cleared only after the intent has taken its text, so
        // SearchActivity gets the text and the tabs go back to unfiltered.
        writeMenuOpen(open, false); state?.hide()
        context.startActivity(Intent(context, SearchActivity::class.java)
            .putExtra("query", readTitle(query)))
        writeTitle(query, "")
    }

    @Composable private fun RowScope.searchNavIcon(
        state: SoftwareKeyboardController?,
        open: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        // With search open, only a close button is shown. With it closed, the cast button and the
        // button that opens the search are shown.
        if (readMenuOpen(open))
            IconButton(onClick = { closeSearch(state, query, open) }) { closeIcon() }
        else {
            ChromecastButton(modifier = Modifier.padding(end = 8.dp).size(24.dp))
            IconButton(onClick = { writeMenuOpen(open, true) }) { menuIcon() }
        }
    }

    private fun closeSearch(
        state: SoftwareKeyboardController?,
        query: MutableState<String>,
        open: MutableState<Boolean>,
    ) {
        // Clearing the query resets the tab filters. Then the field closes and the keyboard is
        // hidden.
        writeTitle(query, ""); writeMenuOpen(open, false); state?.hide()
    }

    private fun openDrawer(scope: CoroutineScope, state: DrawerState) {
        // DrawerState.open suspends until its animation ends, so it runs in the composition's
        // coroutine scope.
        scope.launch { state.open() }
    }

    // Placeholder of the search field
    @Composable private fun searchPlaceholder() {
        Text(getString(R.string.search_hint))
    }

    // Icon of the button that closes the search
    @Composable private fun closeIcon() {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
    }

    // Icon of the button that opens the search
    @Composable private fun menuIcon() {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search"
        )
    }

    /**
     * Tab click handlers: each animates the pager to a fixed page in the composition scope. Page 2
     * exists only while pageCount is 3.
     */
    private fun pagerScroll0(scope: CoroutineScope, state: PagerState) {
        scope.launch { state.animateScrollToPage(0) }
    }

    private fun pagerScroll1(scope: CoroutineScope, state: PagerState) {
        scope.launch { state.animateScrollToPage(1) }
    }

    private fun pagerScroll2(scope: CoroutineScope, state: PagerState) {
        scope.launch { state.animateScrollToPage(2) }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun InnerPaddingContent(
        pagerState: PagerState,
        activity: MainActivity,
        queryState: MutableState<String>,
        list: SnapshotStateList<ScreenDestination>,
        albumState: MutableState<Album?>,
        artistState: MutableState<Artist?>,
        playlistIdState: MutableState<Int?>,
        playlistNameState: MutableState<String>,
        playlistSubtitleState: MutableState<String>,
        playlistTypeState: MutableState<String>,
        innerPadding: PaddingValues
    ) {
        // The pager fills the padded area and the mini player is aligned to the bottom over it.
        // The bottom sheet is composed last, so it draws above both.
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
            Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Tapping the mini player asks the player view model to open the sheet.
                // MusicPlayerBottomSheet reads the same view model, so it reacts to that request.
                MiniPlayer(
                    model = activity.playerViewModel,
                    onClicked = { activity.playerViewModel.setSheetOpen(true) }
                )
            }
            MusicPlayerBottomSheet(model = activity.playerViewModel)
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun PagerPage(
        activity: MainActivity,
        queryState: MutableState<String>,
        list: SnapshotStateList<ScreenDestination>,
        albumState: MutableState<Album?>,
        artistState: MutableState<Artist?>,
        playlistIdState: MutableState<Int?>,
        playlistNameState: MutableState<String>,
        playlistSubtitleState: MutableState<String>,
        playlistTypeState: MutableState<String>,
        pagerScope: PagerScope,
        page: Int
    ) {
        // Maps the page index to a tab: 0 albums, 1 artists, 2 playlists. Each tab gets the live
        // search query as its filter and a callback that stores the selection before pushing the
        // detail destination, so the overlay finds its selection already set.
        when (page) {
            0 -> AlbumsTabScreen(
                searchQuery = queryState.value,
                viewModel = activity.albumsViewModel,
                onAlbumNavigate = { album ->
                    albumState.value = album
                    list.add(ScreenDestination.ALBUM_DETAIL)
                }
            )
            1 -> ArtistsTabScreen(
                searchQuery = queryState.value,
                viewModel = activity.artistsViewModel,
                onArtistNavigate = { artist ->
                    artistState.value = artist
                    list.add(ScreenDestination.ARTIST_DETAIL)
                }
            )
            // The login test is repeated here. If login is lost while this page still exists, the
            // page renders empty instead of the playlists screen.
            2 -> {
                // The playlists tab only shows content for a signed-in user
                if (AppController.userRepository.isLoggedIn()) {
                    // All four playlist fields are written before PLAYLIST_DETAIL is pushed. That
                    // ordering is what lets the playlist overlay use the id with !! and no null
                    // check.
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

    /**
     * albumDetailOpenA: selects the album and opens its detail screen.
     */
    private fun albumDetailOpenA(currentScreenStack: SnapshotStateList<ScreenDestination> , albumId: MutableState<Album?>, album: Album){
        writeAlbum(albumId,album)
        currentScreenStack.add(ScreenDestination.ALBUM_DETAIL)
    }

    // -----------------------------------------------------------------------
    // (1) Push Notification setup
    // -----------------------------------------------------------------------
    override fun onNewIntent(intent: Intent) {
        // setIntent makes later getIntent calls return the notification intent instead of the one
        // that first started the activity.
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Logs the screen and item id extras of an intent opened from a notification.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // Only intents carrying an FCM_SCREEN extra are handled. The item id may be null, and it
        // is only logged: no screen is opened.
        intent?.getStringExtra("FCM_SCREEN")?.let { screen ->
            val itemId = intent.getStringExtra("FCM_ITEM_ID")
            ThePlugLog.i(mainTAG, "Opened from notification -> screen: $screen, id: $itemId")
        }
    }

    private fun initPushNotifications() {
        // From Android 13 (TIRAMISU), posting notifications needs a runtime permission. If it is
        // already granted the token is synced now. Otherwise the permission is requested and the
        // launcher callback syncs on a grant. Older versions sync straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                fetchAndSyncFcmToken()
            } else {
                requestNotificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            fetchAndSyncFcmToken()
        }
    }

    private fun fetchAndSyncFcmToken() {
        // Firebase is initialised only when no app exists yet, so a second call does not try to
        // create the default app again.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        // The token arrives asynchronously. A failed task is logged and nothing is sent. On
        // success, the token is sent with the device model and the app's device id.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                ThePlugLog.e(mainTAG, "Fetching FCM token failed: ${task.exception}")
                return@addOnCompleteListener
            }
            val token = task.result
            ThePlugLog.i(mainTAG, "FCM Device Token received")
            val deviceModel = android.os.Build.MODEL
            val deviceId = AppController.getDeviceID
                AppController.sendRegistrationToken(deviceModel, deviceId, token)
            }
    }
    // -----------------------------------------------------------------------
    private fun mainCreateBusinessInit() {

        // The order matters. downloadManager is set before registerReceivers, because the
        // receiver's checkDownloadStatus queries it as soon as a broadcast can arrive.
        // getUserDetails runs first so a logged-in user's fetch starts before the UI is built.
        getUserDetails()
        AppController.downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        registerReceivers()
        AppController.getAPI()
        initPushNotifications()
        try {

            // When offline at startup, the first-run handling, the delayed update check and the
            // launch count are all skipped, and this method does not retry them when the network
            // returns.
            if (AppController.isNetworkConnected()) {
                if (AppController.getPrefs().firstRunEver) {
                    showChangelogDialog = true
                    if (AppController.appVersion != "1.0.0.0") {
                        AppController.incrementEULA()
                    }
                    AppController.userRepository.saveSettingsPrefs(true,false, "0", false, "0")
                }


                // Runs 2000 ms later on the app handler. setLastVersion is delayed so the
                // first-run readers in the first screen still see the old value, and then the
                // banner task, the update check and the launch count follow.
                AppController.handler.postDelayed({
                    // The first screen's first-run readers (change log, Albums tab) have read by now
                    AppController.getPrefs().setLastVersion()
                    getBannerMessageTask()
                    val activity: Activity = this
                    val autoKey = getString(R.string.auto_key)
                    AppController.checkUpdate(activity, autoKey)
                    countLaunch()
                        }, 2000)
            }
        }
        catch (e: Exception) {
            // Any exception from the online block is printed and startup goes on to the download
            // count and the donate check.
            e.printStackTrace()
        }

        // Runs whether or not the network is connected.
        AppController.checkDownloadCount()

        // Show the donate dialog when DonateManager says it is due.
        if (DonateManager.shouldShowDonateDialog(this)) {
            DonateDialogActivity.launch(this)
        }
    }

    // ── Banner ticker ─────────────────────────────────────────────────────────

    @Composable
    private fun BannerTickerBlock() {
        // Starts empty, which keeps the banner hidden until the fetch returns non-empty text.
        var bannerTickerText by remember { mutableStateOf("") }

        // Keyed on Unit, so the fetch runs once each time this block enters composition. It
        // launches in the activity's lifecycleScope rather than the effect's scope, so the request
        // is not cancelled if the banner leaves composition; it ends with the activity instead.
        LaunchedEffect(Unit) {
            this@MainActivity.lifecycleScope.launch {
                getBannerMessage { bannerTickerText = it }
            }
        }

        AnimatedVisibility(
            visible = bannerTickerText.isNotEmpty()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // One line with a marquee that repeats without limit after a 2000 ms delay. It
                // scrolls at 40 dp per second, with a gap of a third of the container width
                // between repeats.
                Text(
                    text = bannerTickerText,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .basicMarquee(
                            iterations = Integer.MAX_VALUE,
                            initialDelayMillis = 2000,
                            spacing = MarqueeSpacing.fractionOfContainer(0.33f),
                            velocity = 40.dp
                        )
                )
            }
        }
    }

    /**
     * Fetch the banner ticker text from the backend and pass it to onText.
     */
    private suspend fun getBannerMessage(onText: (String) -> Unit) {
        // Only the JSON parsing below is inside the try; the fetch itself is called before it.
        val response = AppController.appRepository.fetchResponseString("notification_banner")

        try {
            val jsonObject = JSONObject(response.toString())
            // Any other success value, a parse error or a missing notification object leaves
            // the banner text unchanged.
            if (jsonObject.optString("success") == "1") {
                // The JSON key names come from string resources. A missing notification object
                // throws and is caught. A missing banner key gives an empty string, which keeps
                // the banner hidden.
                val notificationObj = jsonObject.getJSONObject(getString(R.string.notification))
                onText(notificationObj.optString(
                    getString(R.string.notification_banner),
                    ""
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Navigation drawer header: dimmed profile background, app icon, user name and status line.
    @Composable
    private fun NavigationDrawerHeaderBlock(imageCacheKey: String, onHeaderClick: () -> Unit) {
        val context = LocalContext.current
        // collectAsState starts from the app name and updates the header whenever the repository's
        // username flow emits.
        val usernameFlow = AppController.userRepository.usernameFlow
        val username by usernameFlow.collectAsState(initial = getString(R.string.app_name))

        // Builds the URL from the base profile URL in prefs, the user's uniqueId and ".jpg", then
        // passes it through Constant.urlSpace.replace with "%20" as the replacement.
        val imageUrl = Constant.urlSpace.replace(
            AppController.prefs.getString(getString(R.string.base_profile_pic_url)) +
                    AppController.user.uniqueId + ".jpg", "%20"
        )

        val isLoggedIn = AppController.userRepository.isLoggedIn
        // When logged in, the status line shows a fixed place name. When logged out, it shows the
        // tap-to-login prompt.
        val userLocation = if (isLoggedIn) "Hackney" else getString(R.string.tap_to_login)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clickable { onHeaderClick() },
            contentAlignment = Alignment.BottomStart
        ) {
            // A classic ImageView hosts Picasso. The factory builds it once, and update starts a
            // load into that same view, showing the launcher icon while loading and the month
            // image on error. At 40% alpha the picture serves as a dimmed backdrop behind the
            // text.
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.4f),
                factory = { ctx ->
                    ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                update = { imageView ->
                    // The cache key query parameter forces a reload when the picture changes
                    Picasso.get().load("$imageUrl?cb=$imageCacheKey").placeholder(R.mipmap.ic_launcher)
                        .error(AppController.monthImageResource).into(imageView)
                }
            )

            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The round avatar always shows the launcher icon, not the profile picture.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(R.mipmap.ic_launcher)
                        .build(), contentDescription = "Profile Pic",
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Text(
                        text = if (isLoggedIn) username else getString(R.string.app_name),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // When logged in: the app name, a separator and the place. When logged out:
                    // only the login prompt.
                    Text(
                        text = if (isLoggedIn) getString(R.string.app_name) + getString(R.string.dot_separator) + userLocation else userLocation,
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodySmall

                    )
                }
            }
        }
    }

    // Composable Navigation Drawer Items: pages go to onNavigate, other entries to onAction
    @Composable
    private fun NavigationDrawerItems(onNavigate: (Int) -> Unit, onAction: (Int) -> Unit) {
        // The page entries pass pager indexes 0 to 2 to onNavigate. The entries below the divider
        // pass action ids 0 to 5, which handleNavigationAction maps. The playlists page entry is
        // hidden when logged out, matching the tab row.
        Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            NavigationDrawerItem(
                label = { Text(getString(R.string.pager_albums)) },
                selected = false,
                onClick = { onNavigate(0) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.pager_artists)) },
                selected = false,
                onClick = { onNavigate(1) }
            )
            if (AppController.userRepository.isLoggedIn()) {
                NavigationDrawerItem(
                    label = { Text(getString(R.string.pager_playlists)) },
                    selected = false,
                    onClick = { onNavigate(2) }
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color.DarkGray)
            NavigationDrawerItem(
                label = { Text(getString(R.string.title_playlist_songs)) },
                selected = false,
                onClick = { onAction(0) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.plug_love_nav)) },
                selected = false,
                onClick = { onAction(1) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.plug_request_nav)) },
                selected = false,
                onClick = { onAction(2) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.donate_nav)) },
                selected = false,
                onClick = { onAction(3) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.offline_nav)) },
                selected = false,
                onClick = { onAction(4) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.settings_nav)) },
                selected = false,
                onClick = { onAction(5) }
            )
        }
    }

    private fun handleNavigationAction(actionId: Int, onOpenProfile: () -> Unit) {
        // Unknown ids do nothing. Action 2 only sets the Compose flag, and the request dialog
        // appears on the next recomposition of setContent.
        when (actionId) {
            0 -> onOpenProfile() // Profile
            1 -> AppController.shareThePlug(this) // Share
            2 -> showRequestDialog = true // Request
            3 -> AppController.launchDonateActivity(this) // Donate
            4 -> AppController.launchOfflineActivity(this) // Offline
            5 -> startActivity(Intent(this, SettingsActivity::class.java)) // Settings
        }
    }

    private fun observeUserState() {
        // With the activity as lifecycle owner, LiveData delivers results only while it is at
        // least started and removes the observer on destroy. userStateObserved keeps later resumes
        // from adding a second observer.
        userViewModel.userState.observe(this) { result ->
            when (result) {
                is RemoteDataSource.UserResult.Success -> {
                    val user = result.user

                    // Common logic for all user updates
                    AppController.userStopDownload = user.stopDownload
                    AppController.userStopStream = user.stopStream
                    AppController.userRepository.updateCachedUsername(user.username)

                    // The checks are exclusive and ordered: a ban wins over a temporary password,
                    // which wins over a forced logout. For example, with banStatus 1 and
                    // tempPassword 1 the user is logged out as banned and the password screen
                    // never opens.
                    when {
                        user.banStatus == 1 -> {
                            // Primary constraint: Ban check
                            AppController.logoutUser(
                                this,
                                getString(R.string.banned),
                                Constant.bannedMessage
                            ) {
                                // The logout callback stores its progress text in
                                // Constant.logoutProgressMessage, which setContent reads to show
                                // LogoutProgressDialog.
                                Constant.logoutProgressMessage = it
                            }
                        }

                        user.tempPassword == 1 -> {
                            // Secondary constraint: Password check
                            AppController.showToastShort(getString(R.string.change_temp_password))
                            GlobalChangePasswordActivity.start(this, getString(R.string.temp_pass_key))
                        }

                        user.forceLogout == 1 -> {
                            // Force logout logic
                            AppController.logoutUser(
                                this,
                                getString(R.string.force_logout),
                                user.logoutReason
                            ) {
                                Constant.logoutProgressMessage = it
                            }
                        }
                    }
                }

                is RemoteDataSource.UserResult.Error -> {
                    ThePlugLog.e(mainTAG, result.message)
                    // Waits 5000 ms, then logs out only when online and the error text equals the
                    // user_no_longer_exist string. Any other error is only logged.
                    AppController.handler.postDelayed({
                        if (AppController.isNetworkConnected() &&
                            result.message == getString(R.string.user_no_longer_exist)
                        ) {
                            AppController.logoutUser(
                                this,
                                getString(R.string.user_no_longer_exist),
                                result.message
                            ) {
                                Constant.logoutProgressMessage = it
                            }
                        }
                    }, 5000)
                }
            }
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // A reconnect with no earlier disconnect does nothing. After a disconnect, the flag is
        // cleared and, 2000 ms later, the activity is recreated if
        // AppController.NETWORK_MAIN_REFRESH is set at that moment.
        if (isConnected) {
            if (hasRecreated) {
                hasRecreated = false
                AppController.handler.postDelayed({
                    if (AppController.NETWORK_MAIN_REFRESH) {
                        recreate()
                    }
                }, 2000)
            }
        } else {
            hasRecreated = true
        }
    }

    private fun countLaunch() {
        // countLaunch and updateLastOnline each send one named value update through the app
        // repository and ignore its result.
        AppController.appRepository.updateValue("applaunchcount") { }
    }

    private fun updateLastOnline() {
        AppController.appRepository.updateValue("lastlogin") { }
    }


    override fun onResume() {
        super.onResume()
        // Every resume registers the receiver again, which does nothing while the flag says it is
        // registered. It also makes this activity the connectivity listener and refreshes the user
        // details.
        AppController.prefResumeMethod(this)
        registerReceivers()
        ConnectivityReceiver.connectivityReceiverListener = this
        getUserDetails()
    }


    fun getUserDetails() {
        if (AppController.userRepository.isLoggedIn()) {

            // ViewModelProvider returns the existing UserViewModel for this activity on later
            // calls, so reassigning the lateinit field keeps the same instance. The field is only
            // assigned when logged in, and observeUserState is only reached after that assignment.
            val factory = UserViewModelFactory(applicationContext)
            userViewModel = ViewModelProvider(this, factory)[UserViewModel::class.java]
            // Requests the details using the stored email. The result arrives through userState
            // and is handled by observeUserState.
            userViewModel.getUserDetails("newlogin", AppController.user.email, "", "")
            if (!userStateObserved) {
                userStateObserved = true
                observeUserState()
            }
            // The last-online update is sent 1000 ms later, on the app handler.
            AppController.handler.postDelayed({
                updateLastOnline()
            }, 1000)
        }
    }

    @SuppressLint("SetTextI18n", "Range")
    private fun checkDownloadStatus(intent: Intent) {
        val downloadQuery = DownloadManager.Query()
        val extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        downloadQuery.setFilterById(extraDownloadId)
        val cursor: Cursor = AppController.downloadManager.query(downloadQuery)
        // Reads the status, reason and description of the matching row. The Range suppression
        // covers getColumnIndex, which is typed to return -1 for a missing column.
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
            val description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
            var statusText = ""
            // Stores a label in statusText and returns a readable reason. For failures, each
            // DownloadManager error code maps to its string resource and unknown codes to an empty
            // string. Success and any other status give an empty reason.
            val reasonText = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    statusText = "SUCCESSFUL"
                    ""
                }
                DownloadManager.STATUS_FAILED -> {
                    statusText = "FAILED"
                    when (reason) {
                        DownloadManager.ERROR_CANNOT_RESUME -> getString(R.string.ERROR_CANNOT_RESUME)
                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> getString(R.string.ERROR_DEVICE_NOT_FOUND)
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> getString(R.string.ERROR_FILE_ALREADY_EXISTS)
                        DownloadManager.ERROR_FILE_ERROR -> getString(R.string.ERROR_FILE_ERROR)
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> getString(R.string.ERROR_HTTP_DATA_ERROR)
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> getString(R.string.ERROR_INSUFFICIENT_SPACE)
                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> getString(R.string.ERROR_TOO_MANY_REDIRECTS)
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> getString(R.string.ERROR_UNHANDLED_HTTP_CODE)
                        DownloadManager.ERROR_UNKNOWN -> getString(R.string.ERROR_UNKNOWN)
                        else -> ""
                    }
                }
                else -> ""
            }
            // Failures are only reported for the app's own song, album and image downloads
            if (status == DownloadManager.STATUS_FAILED &&
                (description == getString(R.string.song_download_desc) || description.contains(getString(R.string.album_download_desc)) || description.contains(getString(R.string.image_download_desc)))) {
                // For example, a failed song download with insufficient space shows the app name,
                // then "Download FAILED:", then the insufficient-space text.
                AppController.showToastLong("${getString(R.string.app_name)} Download $statusText: $reasonText")
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // Every successful download refreshes the player's downloaded icons, including
                // downloads whose description this app did not set.
                playerViewModel.refreshDownloadedIcons()
                // downloadTrackList is asserted non-null and holds ids of queued downloads. Each
                // success removes its own id, and the album toast shows once the list becomes
                // empty on a download described as an album download. For example, with three ids
                // queued, the third success empties the list and shows album_download_complete.
                if (AppController.downloadTrackList!!.isNotEmpty()) {
                    AppController.downloadTrackList!!.remove(extraDownloadId)
                    if (AppController.downloadTrackList!!.isEmpty() && description == getString(R.string.album_download_desc)) {
                        AppController.showToastShort(getString(R.string.album_download_complete))
                    }
                }
                // Scans the download folder stored in prefs as audio/mpeg so the media store
                // indexes it. If the folder does not exist, no scan runs.
                val dir = AppController.prefs.getString(getString(R.string.key_download_track)).toString()
                val dirFile = File(dir)
                ThePlugLog.i(mainTAG, "checkDownloadStatus: $dirFile")
                if (dirFile.exists()) {
                    MediaScannerConnection.scanFile(this, arrayOf(dirFile.absolutePath), arrayOf("audio/mpeg")) { path, uri ->
                        ThePlugLog.d(mainTAG, "checkDownloadStatus: System media registry indexed successfully: $path -> $uri")
                    }
                }
            }
        }
        // The cursor is closed whether or not a matching row was found.
        cursor.close()
    }

    private fun registerReceivers() {
        // The registration flag is passed in and updated through the callback, so repeated resumes
        // do not register the receiver twice. DOWNLOAD_COMPLETE comes from the system download
        // provider in another process, so the receiver must be exported to get it.
        AppController.registerReceiverIfNeeded(
            this,
            onDownloadComplete,
            DownloadManager.ACTION_DOWNLOAD_COMPLETE,
            receiverDownloadCompleteIsRegistered
        ) { registered ->
            receiverDownloadCompleteIsRegistered = registered
        }
    }

    /**
     * Passes the flag so the receiver is unregistered only when registered. The callback stores
     * the updated flag.
     */
    private fun unregisterReceivers() {
        AppController.unregisterReceiverIfNeeded(
            this,
            onDownloadComplete,
            receiverDownloadCompleteIsRegistered
        ) { registered ->
            receiverDownloadCompleteIsRegistered = registered
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only here, so it stays registered from create through to
        // destroy.
        unregisterReceivers()
    }

    /**
     * Callback triggered by the Android system after a user grants or denies permissions requested via `requestPermissions()`.
     *
     * If the permission is granted, this resumes the pending track, album or album-image download
     * (or keep-offline request) from the values cached in prefs; otherwise it points the user to the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<out String>, theGrantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        ThePlugLog.e(mainTAG,"onRequestPermissionsResult Code: $requestCode")

        // An interrupted request delivers empty results and counts as cancelled
        if (theGrantResults.isEmpty())
            return

        // Only the first result is checked, so each of these requests is handled as if it carried
        // a single permission.
        if (theGrantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // All pending download values are read from prefs whatever the request code, and each
            // branch below uses only some of them.
            var trackLink = AppController.prefs.getString(getString(R.string.key_app_link)).toString()
            val trackNum = AppController.prefs.getInt(getString(R.string.key_track_num))
            val trackName = AppController.prefs.getString(getString(R.string.key_track_name)).toString()
            val albumName = AppController.prefs.getString(getString(R.string.key_album_name))
            val albumArtistName = AppController.prefs.getString(getString(R.string.key_album_artist_name))
            val albumId = AppController.prefs.getInt(getString(R.string.key_album_id))
            val trackId = AppController.prefs.getInt(getString(R.string.key_track_id))
            var albumImageUrl = AppController.prefs.getString(getString(R.string.key_album_image_url)).toString()

            // Request code 111 passes the stored trackId and trackLink to keepOffline as they are.
            if (requestCode == 111)
                AppController.keepOffline(trackId, trackLink)

            if (requestCode == 106)
            {
                if (!trackLink.startsWith("http://") && !trackLink.startsWith("https://")){
                    ThePlugLog.e(mainTAG, "Aborted download: Link cache is missing or corrupt: '$trackLink'")
                    AppController.showToastLong("Download failed: Invalid download target link structure.")
                } else {
                    AppController.downloadTrack(trackLink, trackNum, trackName, albumName, albumArtistName, albumId, trackId)

                }
            }

            // Request code 107 downloads the album image when the stored URL starts with "http", a
            // test that also covers https.
            if (requestCode == 107){
                if (albumImageUrl.startsWith("http"))
                    AppController.downloadAlbumImage(albumName.toString(), albumArtistName.toString(), albumImageUrl)
            }

            // Request code 105 downloads the album file from trackLink after the same scheme
            // check, passing the album and track ids.
            if (requestCode == 105){
                if (trackLink.startsWith("http://") || trackLink.startsWith("https://"))
                    AppController.downloadAlbumFile(albumName.toString(), albumArtistName.toString(), trackLink, albumId, trackId)
            }
        }
        else
        {
            val theActivity = this
            // On a denial, nothing is shown unless isNeverAskAgain reports true. In that case,
            // codes other than 106 and 111 get a toast and are sent to the app settings screen,
            // while 106 and 111 only get a toast pointing there.
            if (AppController.isNeverAskAgain(theActivity))
            {
                if (requestCode != 106 &&
                    requestCode != 111)
                {
                    AppController.showToastLong(getString(R.string.storage_permission_denied_enable))
                    AppController.launchAppSettings(theActivity, packageName)
                }
                else
                {
                    AppController.showToastLong(getString(R.string.storage_permission_settings))
                }
            }
        }

    }

    private fun getBannerMessageTask(){
    }

    companion object {
        // The older View-based screens' hold on the main screen: snack anchor, busy bar and top bar
        @get:JvmName("mainLayout")
        var mainLayout: android.view.View? = null
        fun getMainLayout(): android.view.View? = mainLayout
        @get:JvmName("mainProgressBar")
        var mainProgressBar: android.widget.ProgressBar? = null
        /**
         * Same pattern as mainLayout: the renamed getter avoids a clash with this function.
         */
        fun getMainProgressBar(): android.widget.ProgressBar? = mainProgressBar
        /**
         * This property has no renamed getter, so Java code sees it through getMainToolbar.
         */
        var mainToolbar: androidx.appcompat.widget.Toolbar? = null

        /**
         * The signed-in user's profile picture on the server.
         */
        val PROFILE_IMAGE_URL: String
            get() = AppController.prefs.getString(AppController.appContext.getString(R.string.base_profile_pic_url)) +
                    AppController.user.uniqueId + ".jpg"
    }
}
