/*
 * Launches SettingsActivity against the test server. It checks that only an ad-free account can
 * flip the album-as-list switch, and that the change is then saved locally and sent as an addvalue
 * request. It also checks that submitted feedback arrives as an fbk request.
 */
package com.galralor.theplug.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.app.AppController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The switches in screen order: close dialog on add, album as list, disable adlib.
    private fun albumAsListSwitch() = compose.onAllNodes(isToggleable())[1]

    /**
     * Only this account's addvalue requests for prefAlbumAsList count, so requests sent by other
     * accounts are ignored.
     */
    private fun addvalues(uniqueId: String) =
        server.requests("addvalue").filter { it["user_id"] == uniqueId && it["field"] == "prefAlbumAsList" }

    @Test
    fun paidUserSwitchingAlbumAsListSendsAddvalue() {
        val email = registerUser("paid")
        // Setting adfree on the server and then calling refreshUser saves the paid state in the
        // app; the activity must launch after this so it sees the updated account.
        server.user(email).adfree = 1
        refreshUser(email)
        ActivityScenario.launch(SettingsActivity::class.java)

        albumAsListSwitch().assertIsEnabled().performClick()

        // This is the id the app saved for the signed-in account; the server's requests carry it
        // as user_id.
        val uniqueId = AppController.user.uniqueId
        waitFor { addvalues(uniqueId).any { it["value"] == "true" } }
        assertTrue(AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_display_album_as_list), false))
    }

    @Test
    fun unpaidUserCannotSwitchAlbumAsList() {
        val email = registerUser("unpaid")
        refreshUser(email)
        ActivityScenario.launch(SettingsActivity::class.java)

        // Clicking the disabled switch must change nothing, neither the stored preference nor the
        // addvalue requests.
        albumAsListSwitch().assertIsNotEnabled().performClick()
        compose.waitForIdle()

        assertFalse(AppController.prefs.getBoolean(AppController.appContext.getString(R.string.key_display_album_as_list), false))
        assertTrue(addvalues(AppController.user.uniqueId).isEmpty())
    }

    @Test
    fun feedbackReachesTheBackend() {
        ActivityScenario.launch(SettingsActivity::class.java)

        // Scrolling first brings the button on screen before the click.
        compose.onNodeWithText("Send App Feedback").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("More jazz please")
        compose.onNodeWithText("Submit").performClick()

        waitFor { server.requests("fbk").any { it["feedback"] == "More jazz please" } }
    }
}
