package com.galralor.theplug.activity

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.dialog.AppChangeLogComposeDialog
import com.galralor.theplug.dialog.AppRequestComposeDialog
import com.galralor.theplug.dialog.LogoutProgressDialog
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.screens.AlbumSongsScreen
import com.galralor.theplug.screens.ArtistAlbumsScreen
import com.galralor.theplug.screens.ArtistsScreen
import com.galralor.theplug.screens.PlaylistAlbumsScreen
import com.galralor.theplug.screens.PlaylistSongsScreen
import com.galralor.theplug.screens.PlaylistsScreen
import com.galralor.theplug.screens.ProfileScreen
import com.galralor.theplug.screens.SongsScreen
import com.galralor.theplug.ui.theme.PlugBlack
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.utility.ConnectivityReceiver
import kotlinx.coroutines.launch

/**
 * Main screen: navigation drawer, the tab pager and the detail screens stacked over it.
 */
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Updated whenever the profile changes
            var profileScreenRefreshTrigger by remember {
                mutableStateOf(System.currentTimeMillis().toString())
            }

            if (showChangelogDialog) {
                AppChangeLogComposeDialog({ showChangelogDialog = false })
            }

            if (showRequestDialog) {
                AppRequestComposeDialog({ showRequestDialog = false })
            }

            // The logout dialog shows whenever a message is set and disappears once it is null.
            Constant.logoutProgressMessage?.let { LogoutProgressDialog(it) }

            ThePlugTheme(true) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(PlugBlack)
                ) {
                    val drawerState = rememberDrawerState(DrawerValue.Closed)
                    val scope = rememberCoroutineScope()

                    var searchQuery by remember { mutableStateOf("") }
                    var isSearchActive by remember { mutableStateOf(false) }
                    val focusRequester = remember { FocusRequester() }
                    val keyboardController = LocalSoftwareKeyboardController.current

                    var selectedAlbum by remember { mutableStateOf<Album?>(null) }
                    var selectedArtist by remember { mutableStateOf<Artist?>(null) }
                    var selectedPlistId by remember { mutableStateOf<Int?>(null) }
                    var selectedPlistName by remember { mutableStateOf<String?>(null) }
                    var selectedPlistInfo by remember { mutableStateOf<String?>(null) }
                    var selectedPlistType by remember { mutableStateOf<String?>(null) }
                    var drawerFlag by remember { mutableStateOf(false) }

                    val destinations = remember {
                        // The stack always starts with MAIN_TABS. Back only pops while the size is
                        // above 1, so this entry is never removed.
                        mutableStateListOf(ScreenDestination.MAIN_TABS)
                    }

                    // When logged out only pages 0 and 1 exist, so the playlists page (the else
                    // branch below) is never reached.
                    val pageCount = if (AppController.userRepository.isLoggedIn()) 3 else 2

                    val pagerState = rememberPagerState(
                        pageCount = { pageCount },
                        initialPage = 0
                    )

                    // Back navigation: closes the drawer or the search, otherwise pops the top screen
                    val closeDrawer: () -> Unit = {
                        if (drawerState.isOpen) {
                            drawerFlag = false
                            // close() suspends while it animates, so it runs in the composition's
                            // scope instead of blocking the click.
                            scope.launch { drawerState.close() }
                        } else if (isSearchActive) {
                            isSearchActive = false
                            searchQuery = ""
                        } else if (destinations.size > 1) {
                            // Only the top entry is popped, and clearing the album or artist also
                            // hides its overlay through the null checks below. Playlist and
                            // profile selections are left as they are and are overwritten on the
                            // next push.
                            when (destinations.removeAt(destinations.size - 1)) {
                                ScreenDestination.ALBUM_DETAIL -> selectedAlbum = null
                                ScreenDestination.ARTIST_DETAIL -> selectedArtist = null
                                else -> Unit
                            }
                        }
                    }

                    // Back is intercepted only while there is something to close. With just
                    // MAIN_TABS on the stack, no drawer and no search, the system handles back as
                    // usual.
                    val gtg = (destinations.size > 1
                            || drawerState.isOpen
                            || isSearchActive)
                    BackHandler(
                        enabled = gtg,
                        onBack = {
                            closeDrawer()
                        }
                    )

                    Box(modifier = Modifier.fillMaxSize()) {
                        ModalNavigationDrawer(
                            drawerContent = {
                                ModalDrawerSheet(
                                    modifier = Modifier.width(300.dp),
                                    drawerContainerColor = Color(0xFF1E1E1E)
                                ) {
                                    // This pushes PROFILE while the drawer is still animating
                                    // closed. The profile overlay is drawn above the drawer either
                                    // way.
                                    NavigationDrawerItem(
                                        label = { Text(text = "Profile") },
                                        selected = false,
                                        onClick = {
                                            scope.launch { drawerState.close() }
                                            destinations.add(ScreenDestination.PROFILE)
                                        }
                                    )
                                }
                            },
                            drawerState = drawerState
                        ) {
                            Scaffold(
                                topBar = {
                                    TopAppBar(
                                        title = {
                                            if (isSearchActive) {
                                                TextField(
                                                    value = searchQuery,
                                                    onValueChange = { searchQuery = it },
                                                    singleLine = true,
                                                    modifier = Modifier.focusRequester(focusRequester)
                                                )
                                                // Keyed on Unit, this runs each time the field
                                                // enters composition, which is each time search is
                                                // opened, so focus moves into it at once.
                                                LaunchedEffect(Unit) {
                                                    focusRequester.requestFocus()
                                                }
                                            } else {
                                                Text(
                                                    when (pagerState.currentPage) {
                                                        0 -> "Local"
                                                        1 -> "Artists"
                                                        else -> "Playlist"
                                                    }
                                                )
                                            }
                                        },
                                        navigationIcon = {
                                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                                Icon(
                                                    imageVector = Icons.Default.Menu,
                                                    contentDescription = "Menu"
                                                )
                                            }
                                        },
                                        actions = {
                                            IconButton(onClick = {
                                                if (isSearchActive) {
                                                    // The query is cleared so the songs and artists
                                                    // pages get an empty filter again. The keyboard is
                                                    // hidden only on this path, not on back.
                                                    isSearchActive = false
                                                    searchQuery = ""
                                                    keyboardController?.hide()
                                                } else {
                                                    isSearchActive = true
                                                }
                                            }) {
                                                Icon(
                                                    imageVector = Icons.Default.Search,
                                                    contentDescription = "Search"
                                                )
                                            }
                                        }
                                    )
                                },
                                containerColor = Color(0xFF121212)
                            ) { padding ->
                                HorizontalPager(
                                    state = pagerState,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(padding)
                                ) { page ->
                                    when (page) {
                                        // Only the songs and artists pages receive the search
                                        // query. The playlists page is not filtered.
                                        0 -> SongsScreen(searchQuery, playerViewModel)

                                        1 -> ArtistsScreen(searchQuery) { artist ->
                                            selectedArtist = artist
                                            // The artist is set before the push, so both
                                            // conditions of the artist overlay hold on the next
                                            // composition.
                                            destinations.add(ScreenDestination.ARTIST_DETAIL)
                                        }

                                        else -> PlaylistsScreen { id, name, info, type ->
                                            selectedPlistId = id
                                            selectedPlistName = name
                                            selectedPlistInfo = info
                                            selectedPlistType = type
                                            destinations.add(ScreenDestination.PLAYLIST_DETAIL)
                                        }
                                    }
                                }
                            }
                        }

                        // Detail screens are drawn over the drawer while they are on the back stack
                        if (destinations.contains(ScreenDestination.PROFILE)) {
                            // The overlays are drawn in this order, so a later one covers an
                            // earlier one when both are on the stack.
                            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                                ProfileScreen(
                                    playerViewModel,
                                    {
                                        // A new timestamp makes the value differ from the previous
                                        // one on every profile change.
                                        profileScreenRefreshTrigger =
                                            System.currentTimeMillis().toString()
                                    },
                                    { closeDrawer() }
                                )
                            }
                        }
                        // The null check makes the !! below hold for this composition. An artist
                        // entry without an artist shows nothing.
                        if (destinations.contains(ScreenDestination.ARTIST_DETAIL)
                            && selectedArtist != null) {
                            Box(
                                modifier = Modifier.fillMaxSize().background(Color.Black)
                            ) {
                                ArtistAlbumsScreen(
                                    selectedArtist!!.album_artist_id,
                                    selectedArtist!!.album_artist_name,
                                    { album ->
                                        selectedAlbum = album
                                        // This pushes on top of ARTIST_DETAIL. Back pops the album
                                        // and clears it, which shows the artist again.
                                        destinations.add(ScreenDestination.ALBUM_DETAIL)
                                    },
                                    playerViewModel,
                                    { closeDrawer() }
                                )
                            }
                        }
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
                        // pushing PLAYLIST_DETAIL, and back never clears it.
                        if (destinations.contains(ScreenDestination.PLAYLIST_DETAIL)) {
                            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                                // Within the playlist overlay, the top of the stack decides which
                                // screen is shown.
                                when (destinations.lastOrNull()) {
                                    ScreenDestination.PLAYLIST_DETAIL -> {
                                        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                                            // Only the exact type "album" opens the album list.
                                            // Any other type, including null, opens the song list.
                                            if (selectedPlistType == "album") {
                                                // toString() on a null name passes the text "null"
                                                // rather than null.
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

                                    // When an album is pushed on top of a playlist, ALBUM_DETAIL
                                    // is the last entry. This block is drawn after the album
                                    // overlay above and covers it, so the album is drawn again
                                    // here to stay visible.
                                    ScreenDestination.ALBUM_DETAIL -> {
                                        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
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
        }
    }

}
