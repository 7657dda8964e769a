package com.galralor.theplug.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ConnectivityReceiver
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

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
            // The banner sits above the top bar and tabs because Column places its children in
            // call order from the top.
            BannerTickerBlock()

            // The effect is keyed on the current search flag, so it runs on first composition and
            // again each time the flag flips; any unfinished run is cancelled first.
            LaunchedEffect(isFlagSet(isSearchVisible)) {
                requestFocusWhenReady(focusRequester, controller, isSearchVisible)
            }
            // Composite top bar + tabs
            TopAppBar(
                title = {
                    topBarTitle(
                        focusRequester = focusRequester,
                        controller = controller,
                        activity = activity,
                        isSearchVisible = isSearchVisible,
                        searchQuery = searchQuery
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { coroutineScope.openDrawer(drawerState) }) {
                        Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
                    }
                },
                actions = {
                    topBarActions(
                        controller = controller,
                        isSearchVisible = isSearchVisible,
                        searchQuery = searchQuery
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF121212)
                )
            )
            // The indicator follows pagerState.currentPage, so it moves when the pager is swiped
            // as well as when a tab is clicked.
            PrimaryTabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = Color(0xFF121212)
            ) {
                // Tab order sets the tab indices, and each tab's fixed page number (0, 1, 2) must
                // match its position here so selection and indicator agree.
                Tab(
                    selected = (pagerState.currentPage == 0),
                    onClick = { coroutineScope.selectFirstTab(pagerState) },
                    content = { Text(text = activity.getString(R.string.pager_albums),
                        modifier = Modifier.padding(16.dp)) }
                )
                Tab(
                    selected = (pagerState.currentPage == 1),
                    onClick = { coroutineScope.selectSecondTab(pagerState) },
                    content = { Text(text = activity.getString(R.string.pager_artists),
                        modifier = Modifier.padding(16.dp)) }
                )
                // The playlists tab is added only for a logged-in user, so a logged-out user sees
                // two tabs (indices 0 and 1) and page 2 has no tab. The check runs again on each
                // recomposition of this row.
                if (AppController.userRepository.isLoggedIn()) {
                    Tab(
                        selected = (pagerState.currentPage == 2),
                        onClick = { coroutineScope.selectThirdTab(pagerState) },
                        content = { Text(text = activity.getString(R.string.pager_playlists),
                            modifier = Modifier.padding(16.dp)) }
                    )
                }
            }
        }
    }

}
