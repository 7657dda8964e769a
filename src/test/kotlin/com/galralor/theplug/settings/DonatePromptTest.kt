/*
 * Drives DonateManager's launch counting directly and through DonateDialogActivity. The prompt is
 * due on the tenth check and stays off after markDialogAsShown. It returns once the saved prompt
 * time is over a week old, and stays off across 30 more checks after "Already Donated" is tapped.
 */
package com.galralor.theplug.settings

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.activity.DonateDialogActivity
import com.galralor.theplug.utility.DonateManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DonatePromptTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The prompt's answers over this many launches. */
    private fun launches(n: Int) = List(n) { DonateManager.shouldShowDonateDialog(context) }

    @Test
    fun promptComesAfterTenLaunchesAndAWeek() {
        // Each call counts as one launch, so of ten calls the first nine give false and the tenth
        // true.
        assertTrue(launches(10) == List(9) { false } + true)
        DonateManager.markDialogAsShown(context)
        assertFalse(launches(20).any { it })

        // a week and a day since the last prompt
        context.getSharedPreferences("donate_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_prompt_time", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit()
        // Moving last_prompt_time in donate_prefs back 8 days (8 × 24 × 60 × 60 × 1000 =
        // 691,200,000 ms) lets the week since the last prompt pass without waiting.
        assertTrue(DonateManager.shouldShowDonateDialog(context))
    }

    @Test
    fun alreadyDonatedStopsThePrompt() {
        val scenario = ActivityScenario.launch(DonateDialogActivity::class.java)
        compose.onNodeWithText("✨Love our app?✨").assertIsDisplayed()
        compose.onNodeWithText("Already Donated").performClick()
        compose.waitForIdle()

        // Thirty checks, three times the ten that brought the prompt the first time.
        assertFalse(launches(30).any { it })
        scenario.close()
    }
}
