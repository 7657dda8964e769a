/*
 * Drives the account flows end to end under Robolectric: registering, logging in with a right or
 * wrong password, logging out and back in from settings, restoring the register dialog after
 * process death, and a ban taking effect when the main screen resumes. Each test asks the app to
 * start GlobalLoginActivity, launches the intent that was recorded, fills the Compose fields by
 * their visible labels and clicks buttons found by string resource. waitFor polls until the
 * backend's answer shows up in the UI or in AppController. dropRestart has to follow each
 * successful sign-in. The assertions then compare AppController's user with the server's record
 * for the same email.
 */
package com.galralor.theplug.account

import android.app.Application
import android.os.Bundle
import android.os.Parcel
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.BackendTest
import com.galralor.theplug.R
import com.galralor.theplug.activity.SettingsActivity
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.dialog.GlobalLoginActivity
import com.galralor.theplug.settings.registerUser
import com.galralor.theplug.settings.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A taller screen: on Robolectric's default 470dp-high one the register dialog's buttons fall off
// its bottom.
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class AccountTest : BackendTest() {
    /**
     * The empty rule starts no activity itself; it attaches to whatever Compose content the
     * ActivityScenario or Robolectric launch in each test puts on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each call reads the application context afresh instead of one captured when the
     * test class was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun text(id: Int) = app.getString(id)
    private fun signedIn() = AppController.userRepository.isLoggedIn()
    /**
     * True when at least one node has the text; unlike onNodeWithText it does not fail on none or
     * on several, so it can serve as a waitFor condition.
     */
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requiring a click action leaves out plain text nodes with the same label; onNode still fails
     * if two clickable nodes match.
     */
    private fun button(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction())

    /** Opens the activity the app last asked to start (GlobalLoginActivity.start and the like). */
    private fun launchStarted() = ActivityScenario.launch<GlobalLoginActivity>(shadowOf(app).nextStartedActivity)

    // The looper clock stands still in waitFor, so the restart the app posts after signing in
    // (AppController.doRestart, which ends the process) is dropped before anything moves it on.
    private fun dropRestart() = AppController.handler.removeCallbacksAndMessages(null)

    /**
     * Needs the login form on screen with exactly one node labelled Email Address and one labelled
     * Password.
     */
    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("Email Address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        button(R.string.btn_login).performClick()
    }

    /**
     * Needs the settings screen already launched; the overflow anchor is found by its three-dot
     * text, then the item by its title.
     */
    private fun settingsMenu(item: String) {
        compose.onNodeWithText("...").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun registeringSignsTheNewUserIn() {
        // nanoTime keeps the address unique, so the server does not already hold this account from
        // another test or run.
        val email = "new${System.nanoTime()}@listener.example"
        GlobalLoginActivity.start(app)
        // Under Robolectric, start only records the intent; launchStarted is what actually opens
        // the login screen.
        launchStarted()
        // This register click opens a dialog whose accept button must be pressed before the form's
        // Username field can be filled.
        button(R.string.register).performClick()
        compose.onNodeWithText(text(R.string.alert_dialog_accept)).performClick()
        compose.onNodeWithText("Username").performTextInput("newlistener")
        compose.onNodeWithText("Email Address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("secret1")
        button(R.string.register).performClick()

        // dropRestart waits until the success text is shown, so the restart has been posted by
        // then; called earlier, it would leave the later post in the queue.
        waitFor { shown(text(R.string.successfully_registered)) }
        dropRestart()
        assertTrue(signedIn())
        assertEquals("newlistener", AppController.user.username)
        // The signed-in user's id has to equal the one the server stored for this email.
        assertEquals(server.user(email).unique_id, AppController.user.uniqueId)

        // The main screen's drawer header shows the new user
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { shown("newlistener") }
    }

    @Test
    fun registerDialogIsUsableWhenRestoredAfterTheAppWasKilledWhileRegistering() {
        val email = "restored${System.nanoTime()}@listener.example"
        // setup runs create, start and resume; this activity is kept so its state can be saved by
        // hand while the request is pending.
        val killed = Robolectric.buildActivity(GlobalLoginActivity::class.java).setup()
        button(R.string.register).performClick()
        compose.onNodeWithText(text(R.string.alert_dialog_accept)).performClick()
        compose.onNodeWithText("Username").performTextInput("restored")
        compose.onNodeWithText("Email Address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("secret1")
        // The stand-in answers nothing while its lock is held, so the state is saved mid-request. It
        // then goes through a Parcel, as the system keeps it for an app it killed in the background.
        val saved = Bundle()
        // The lock field is private, so it is read by reflection; saving and destroying inside the
        // block keeps any reply from landing before the state is captured.
        synchronized(server.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(server)) {
            button(R.string.register).performClick()
            killed.pause().stop().saveInstanceState(saved).destroy()
        }
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start rather
        // than past the written data.
        val parcel = Parcel.obtain().apply { saved.writeToParcel(this, 0); setDataPosition(0) }
        Robolectric.buildActivity(GlobalLoginActivity::class.java).setup(Bundle.CREATOR.createFromParcel(parcel))

        waitFor { signedIn() }
        dropRestart()
        // After sign-in completes in the restored activity, its form must accept input again.
        compose.onNodeWithText("Username").assertIsEnabled()
        button(R.string.register).assertIsEnabled()
    }

    @Test
    fun aBannedUserIsLoggedOutWhenTheMainScreenResumes() {
        // registerUser returns the email of a new account whose password is secret1, as the logIn
        // calls below rely on.
        val email = registerUser("banned")
        GlobalLoginActivity.start(app)
        // use closes the login screen once signed in, so only MainActivity is live when the ban is
        // checked.
        launchStarted().use {
            logIn(email, "secret1")
            waitFor { signedIn() }
            dropRestart()
        }
        // The ban is set on the server only after login, so it is the main screen's resume that
        // must notice it and sign out.
        server.user(email).banned = 1

        ActivityScenario.launch(MainActivity::class.java)
        waitFor { !signedIn() }
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysSignedOut() {
        val email = registerUser("wrongpass")
        GlobalLoginActivity.start(app)
        launchStarted()
        logIn(email, "not-it")

        // Waiting for the error text first makes the signed-out check run after the server has
        // answered.
        waitFor { shown(text(R.string.incorrect_user_email_pass)) }
        assertFalse(signedIn())
    }

    @Test
    fun logOutThenLogInAgain() {
        val email = registerUser("comeback")
        GlobalLoginActivity.start(app)
        launchStarted().use {
            logIn(email, "secret1")
            waitFor { signedIn() }
            dropRestart()
        }

        ActivityScenario.launch(SettingsActivity::class.java)
        settingsMenu("Logout")
        assertFalse(signedIn())
        // Logout leaves uniqueId as an empty string.
        assertEquals("", AppController.user.uniqueId)

        settingsMenu("Login")
        // The menu's Login item asks to start the login screen, which launchStarted then opens.
        launchStarted()
        logIn(email, "secret1")
        waitFor { signedIn() }
        dropRestart()
        // The new session must carry the same id the server keeps for this email.
        assertEquals(server.user(email).unique_id, AppController.user.uniqueId)
    }
}
