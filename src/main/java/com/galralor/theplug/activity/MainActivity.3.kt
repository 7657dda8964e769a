package com.galralor.theplug.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.GlobalLoginActivity
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.utility.ConnectivityReceiver
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private fun readTitle(state: MutableState<String>): String = state.value

    private fun readUserName(state: MutableState<String>): String = state.value

    private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeMenuOpen(state: MutableState<Boolean>, open: Boolean) {
        state.value = open
    }

    private fun readAlbum(state: MutableState<Album?>): Album? = state.value

    private fun readArtist(state: MutableState<Artist?>): Artist? = state.value

    private fun readIndex(state: MutableState<Int?>): Int? = state.value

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
        // While the drawer is open, back only starts closing it. The stack and menu state stay
        // untouched until a later press.
        if (drawerState.isOpen) {
            coroutineScope.launch { drawerState.close() }
        } else if (readMenuOpen(menuReturnedToTabs)) {
            // Leaving the menu clears the title, and the stack is not popped on this press.
            writeTitle(mainScreenTitle, "")
            writeMenuOpen(menuReturnedToTabs, false)
        } else if (stackHelper.size > 1) {
            stackHelper.removeAt(stackHelper.lastIndex)
            val newTopScreen = stackHelper.last()

            // The new top decides what is reset. PROFILE keeps currentMainIndex, the detail
            // screens keep selectedArtist, and other destinations keep all selection state.
            when (newTopScreen) {
                ScreenDestination.MAIN_TABS -> {
                    writeProfileVisible(profileScreenVisible, false)
                    writeAlbum(selectedAlbum, null)
                    writeArtist(selectedArtist, null)
                    writeIndex(currentMainIndex, null)
                }
                ScreenDestination.PROFILE -> {
                    writeProfileVisible(profileScreenVisible, true)
                    writeAlbum(selectedAlbum, null)
                    writeArtist(selectedArtist, null)
                }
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
        val title = readTitle(mainScreenTitle)
        // Rebuilt only when activity, scope or drawer change. The other states it uses are the
        // ones captured when it was built.
        val profileClick = remember(activity, coroutineScope, drawerState) {
            {
                // A logged-out user gets the login screen. The drawer stays open and nothing is
                // pushed onto the stack.
                if (!AppController.userRepository.isLoggedIn()) {
                    GlobalLoginActivity.start(activity)
                } else {
                    coroutineScope.launch { drawerState.close() }
                    writeProfileVisible(profileScreenVisible, true)
                    stackHelper.add(ScreenDestination.PROFILE)
                }
                // Makes the lambda return Unit instead of the Job produced by the launch branch.
                Unit
            }
        }
        val indexClick = remember(coroutineScope, drawerState, pagerState) {
            { index: Int ->
                coroutineScope.launch {
                    // close() suspends until the drawer has closed, so the page scroll starts only
                    // afterwards.
                    drawerState.close()
                    pagerState.animateScrollToPage(index)
                }
                Unit
            }
        }
        val selectNav = remember(coroutineScope, drawerState, activity) {
            { actionId: Int ->
                coroutineScope.launch { drawerState.close() }
                activity.handleNavigationAction(actionId) {
                    writeProfileVisible(profileScreenVisible, true)
                    stackHelper.add(ScreenDestination.PROFILE)
                }
            }
        }

        activity.NavigationDrawerHeaderBlock(title, profileClick)

        Spacer(Modifier.height(8.dp))

        activity.NavigationDrawerItems(indexClick, selectNav)
    }
}
