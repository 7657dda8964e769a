/*
 * Presses Check For Update in SettingsActivity while the server announces a newer version, and
 * catches the GlobalUpdateActivity intent the app starts. It then launches that intent and checks
 * the prompt's text and buttons, for an optional update (updateKill 0) and for a forced one
 * (updateKill 1).
 */
package com.galralor.theplug.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.dialog.GlobalUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest : BackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Check For Update in Settings; returns the update screen the app asked to start. */
    private fun checkForUpdate(): Intent {
        ActivityScenario.launch(SettingsActivity::class.java)
        compose.onNodeWithText("Check For Update").performScrollTo().performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var started: Intent? = null
        // nextStartedActivity removes each intent it returns from Robolectric's list, so the first
        // non-null one is kept in started and not fetched again on later loops.
        waitFor { (started ?: app.nextStartedActivity)?.also { started = it } != null }
        // Only the target class is checked; the intent itself, with whatever it carries, is
        // launched unchanged by each test.
        assertEquals(GlobalUpdateActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun announcedUpdateOpensThePrompt() {
        server.updateVersion = "9.9.9.9"
        server.updateKill = 0
        ActivityScenario.launch<GlobalUpdateActivity>(checkForUpdate())

        compose.onNodeWithText("A new version of ThePlug is available.").assertIsDisplayed()
        compose.onNodeWithText("Update").assertIsDisplayed()
        compose.onNodeWithText("Not now").assertIsDisplayed()
    }

    @Test
    fun forcedUpdateOffersOnlyUpdateOrQuit() {
        server.updateVersion = "9.9.9.9"
        server.updateKill = 1
        ActivityScenario.launch<GlobalUpdateActivity>(checkForUpdate())

        compose.onNodeWithText("has expired", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Update").assertIsDisplayed()
        compose.onNodeWithText("Cancel").assertIsDisplayed()
        // The forced prompt must offer no way to dismiss it, so there must be no "Not now" nodes
        // at all.
        assertEquals(0, compose.onAllNodesWithText("Not now").fetchSemanticsNodes().size)
    }
}
