/*
 * Three Robolectric tests start MainActivity through launchMainActivity and poll with waitFor
 * until expected text or server requests appear. The first saves a PNG of the root node and its
 * visible texts under target/. The second grants POST_NOTIFICATIONS before starting. The third
 * starts the app twice, comparing request counts and a preference across the two starts.
 */
package com.galralor.theplug

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.app.AppController
import com.galralor.theplug.screens.launchMainActivity
import com.galralor.theplug.screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the app opens from its launcher against the backend stand-in and its Albums tab shows the
 * stand-in's albums. It leaves a screenshot of the first screen and its visible texts under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : BackendTest() {
    /**
     * The rule is empty because launchMainActivity starts the activity, and the rule only queries
     * what it composes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsFromTheLauncherAndShowsTheAlbums() {
        launchMainActivity().use {
            // Polls for up to 20 000 ms until any node shows the text.
            waitFor(20_000) { compose.onAllNodesWithText("Paper Boats").fetchSemanticsNodes().isNotEmpty() }
            File("target/start-screen.png").outputStream().use { out ->
                compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
                    .compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            val root = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().first()
            // Walks the unmerged semantics tree level by level. Each level is the children of the
            // one before, and ifEmpty returning null ends the sequence. Text holds a list of
            // strings per node, hence the second flatten.
            val texts = generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }.flatten().map { it.text }
            File("target/start-screen.txt").writeText(texts.joinToString("\n") + "\n")
        }
    }

    @Test
    fun startsWithNotificationsAllowed() {
        // Granted before the launch, so the app starts with the permission already held.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchMainActivity().use {
            waitFor(20_000) { compose.onAllNodesWithText("Paper Boats").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aSecondStartKeepsTheSettingsAndOpensNoChangeLog() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val changeLog = app.getString(R.string.title_changelog_html)
        val closeOnAdd = app.getString(R.string.key_close_dialog_on_add)
        // Counts are taken before launching, since the server runs once per sandbox and keeps
        // requests from earlier tests.
        val eulas = server.requests("counteula").size
        val launches = server.requests("applaunchcount").size
        launchMainActivity().use {
            // The first start opens the change log.
            waitFor(20_000) { compose.onAllNodesWithText(changeLog).fetchSemanticsNodes().isNotEmpty() }
            waitFor { server.requests("applaunchcount").size > launches }
            // Written during the first start and read back after the second, so it checks that the
            // setting survives a restart.
            AppController.prefs.putBoolean(closeOnAdd, false)
        }
        launchMainActivity().use {
            // More than launches + 1 means the second start has also sent its launch count.
            waitFor(20_000) { server.requests("applaunchcount").size > launches + 1 }
            assertTrue(compose.onAllNodesWithText(changeLog).fetchSemanticsNodes().isEmpty())
            assertFalse(AppController.prefs.getBoolean(closeOnAdd))
            // Exactly one counteula request is made across both starts.
            assertEquals(eulas + 1, server.requests("counteula").size)
        }
    }
}
