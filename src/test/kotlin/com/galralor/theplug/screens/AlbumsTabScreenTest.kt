/*
 * Renders AlbumsTabScreen alone in ScreensHostActivity with a fresh AlbumsViewModel and checks how
 * the search query and the album-as-list preference change what it shows.
 */
package com.galralor.theplug.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.viewmodel.AlbumsViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumsTabScreenTest : BackendTest() {
    private val compose = screensComposeRule()

    @get:Rule
    val rules = screensRules(compose)

    /**
     * The wait on "Harbour Songs" ensures the albums have arrived from the backend before a test
     * asserts, so any query passed here must still match that album.
     */
    private fun showAlbums(query: String) {
        compose.setContent { AlbumsTabScreen(searchQuery = query, viewModel = AlbumsViewModel(), onAlbumNavigate = {}) }
        waitFor { compose.onAllNodesWithText("Harbour Songs").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchQueryFiltersTheAlbums() {
        showAlbums("harbour")
        compose.onNodeWithText("Orchard Lights").assertDoesNotExist()
    }

    @Test
    fun listModeShowsAlbumRows() {
        // The preference is written before showAlbums composes the screen.
        AppController.prefs.putBoolean(AppController.appContext.getString(R.string.key_display_album_as_list), true)
        showAlbums("harbour")
        // The list rows carry the genre line that the grid tiles leave out
        compose.onNodeWithText("Folk").assertExists()
    }
}
